/*
 * Lets the user view and replace the photo of either a user-type device or a mobile device. It
 * shows the current photo from the server, takes a new one from the camera or the gallery, and
 * uploads it. itemType picks the branch: 1 works on mobileDevice and any other value works on
 * device, and each method reads only the field for its branch. A new photo is written or copied to
 * a local file whose path and name are held in photoPath and photoName. That file is previewed and
 * sent through the shared PacketQueue under the requestId registered in onCreate, and on success a
 * second request links the file name to the user or mobile device record.
 */
package ui.device.photo;

import com.google.gson.Gson;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.MobileDevice;
import com.renvatro.android.smartpanicsNG.domain.awcc.PhotoResponse;
import com.renvatro.android.smartpanicsNG.domain.Device;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import rest.RestRequest;
import http.HttpPutRequest;
import rest.ResponseCallback;

import network.HttpClientFactory;
import network.RequestMode;

import sender.PacketSender;
import sender.SendCallback;

import queue.FileUploadJob;
import queue.PacketQueue;
import queue.PacketRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.UUID;

import app.device.UrlParams;
import app.device.ImageResizer;

public class DevicePhotoFragment extends Fragment {

    /**
     * Request codes handed to startActivityForResult; onActivityResult compares against them to
     * tell a camera result from a gallery pick.
     */
    private static final int REQUEST_CAMERA = 1235;
    private static final int REQUEST_GALLERY = 1888;
    // Request code for permissions
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 1987;

    private static final String TAG = "d";

    /**
     * The three request fields are kept only so that onDestroy can cancel whichever of them has
     * been started.
     */
    private HttpPutRequest photoJsonUpload;
    private RestRequest photoFileUpload;
    private Device device;
    private MobileDevice mobileDevice;
    /**
     * 1 selects the mobileDevice branch; any other value, including the -1 that newInstance
     * stores, selects the device branch.
     */
    private int itemType;
    private HttpPutRequest userPhotoUpload;
    /**
     * Set by createPhotoFile together with photoPath, then written into the device or mobile
     * device record so the server links the uploaded file.
     */
    private String photoName;

    private ImageView photoView;
    private RelativeLayout loadingView;
    private RelativeLayout retryView;
    private AppCompatButton retryButton;
    /**
     * Absolute path of the local file that is previewed and uploaded; empty or null means no photo
     * has been taken or picked yet.
     */
    private String photoPath;
    /**
     * Queue handle returned by PacketQueue.register in onCreate, used to enqueue the upload and to
     * cancel it on teardown.
     */
    private long requestId;
    private ImageView closeButton;
    private LinearLayout galleryButton;
    private LinearLayout cameraButton;
    private LinearLayout currentImageLayout;

    /**
     * Capitaliza un String: primera letra en mayúscula y el resto en minúscula.
     *
     * @param name String Al cual se le aplcará el capitalizado
     */
    public static String capitalize(final String name) {
        // Example: "jOHN" gives 'J' from charAt(0) plus "ohn" from the lowered rest, so "John";
        // null or "" gives "".
        if (name == null || TextUtils.isEmpty(name)) {
            return "";
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1).toLowerCase();
    }

    /**
     * Creates a file in which the photo is eventually saved
     *
     * @return the file that has been created
     */
    private File createPhotoFile() {
        // getExternalFilesDir can return null when external storage is unavailable, and toString
        // then throws NullPointerException, which openCamera catches. mkdir creates only the last
        // folder, which is enough because the base folder comes from the platform.
        File directory = new File(RenvaTroApplication.getInstance().getExternalFilesDir(null).toString() + "/SmartPanics/");
        if (!directory.exists()) {
            directory.mkdir();
        }

        // Each call replaces photoName and photoPath, so later steps always preview and upload the
        // most recently created file.
        photoName = buildPhotoFileName();
        File image = new File(directory, photoName);
        photoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Builds the URL of the photo now stored on the server, choosing the folder and file name by
     * itemType.
     */
    private String buildPhotoUrl() {
        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        String serverName = RenvaTroApplication.getServerConfig().getHost();
        String full;

        if (itemType != 1) {
            // Uses the stored image name when there is one, otherwise the account and user ids.
            // Example: account "12" and id "7" give "12_7.jpg", and if either id is missing the
            // name is just ".jpg".
            String fileName = (device.getUsucImagen() != null && !device.getUsucImagen().isEmpty()) ? device.getUsucImagen()
                    : (device.getUsuiIdCuenta() != null && !device.getUsuiIdCuenta().isEmpty() && device.getUsuiId() != null && !device.getUsuiId().isEmpty() ? device.getUsuiIdCuenta() + "_" + device.getUsuiId() + ".jpg" : ".jpg");
            full = serverName + ":" + port + "/Gallery/" + fileName;
            return full;
        } else {
            // The mobile branch names the file from the mobile device record and passes the OAuth
            // token as a query parameter rather than as a header.
            full = serverName + ":" + port + "/gallery/" + mobileDevice.getPhoto() + "?Oauth_Token=" + RenvaTroApplication.getInstance().getOauthToken();
        }


        return full;
    }

    /**
     * Second step of the mobile branch, run only after the file itself has been uploaded. On
     * success the reply is parsed into a PhotoResponse, its photo is forced to photoName, and it
     * is handed to uploadPhotoJson; on failure the preview is cleared and the retry view shown.
     */
    private void uploadMobilePhoto() {
        String hostname;
        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        String serverName = RenvaTroApplication.getServerConfig().getHost();
        String tokenQuery = UrlParams.buildQuery(true);

        String payloadData;

        hostname = serverName + ":" + port + "/Rest/DispositivoMovil/" + mobileDevice.getMovilId() + tokenQuery;
        String urlPayload = hostname;
        payloadData = RenvaTroApplication.getAppData().getAuthToken();
        // The record takes the new name before the request is built, so it already refers to the
        // file just uploaded.
        mobileDevice.setPhoto(photoName);
        photoFileUpload = new RestRequest(urlPayload, payloadData, new ResponseCallback() {
                @Override
                public void onResponse(boolean response, String message) {
                    if (response) {
                        PhotoResponse result = new Gson().fromJson(message, PhotoResponse.class);
                        // The server reply is overridden with the local name so the JSON sent next
                        // points at the uploaded file.
                        result.setPhoto(photoName);
                        uploadPhotoJson(result);
                    } else {
                        loadingView.setVisibility(View.GONE);
                        retryView.setVisibility(View.VISIBLE);
                        photoView.setImageBitmap(null);
                        Toast.makeText(getActivity(), R.string.error_uploading_picture, Toast.LENGTH_SHORT).show();
                    }
                }
        });
        photoFileUpload.execute();
    }

    /**
     * Example: device ids "12" and "7" give "12_7.jpg", so a new photo for the same user reuses
     * one name. Mobile ids "M1" and "C3" give "M1_C3_<millis>.jpg", which differs on every
     * capture. Empty ids fall back to a random UUID.
     */
    private String buildPhotoFileName() {
        String value;
        if (itemType != 1) {
            if (device.getUsuiIdCuenta().isEmpty() || device.getUsuiId().isEmpty()) {
                value =  UUID.randomUUID().toString();
            }
            else {
                value = device.getUsuiIdCuenta() + "_" + device.getUsuiId();
            }
        }
        else {
            if (mobileDevice.getMovilId().isEmpty()) {
                value = UUID.randomUUID().toString();
            }
            else {
                value = mobileDevice.getMovilId() + "_" + mobileDevice.getCuentaId() + "_" + System.currentTimeMillis();
            }
        }

        return value + ".jpg";
    }

    /**
     * Returns to the previous screen by popping this fragment off the back stack.
     */
    private void onCloseClicked(View v) {
        getParentFragmentManager().popBackStack();
    }

    private void onGalleryClicked(View v) {
        openGallery();
    }

    private void onCameraClicked(View v) {
        openCamera();
    }

    /**
     * Final step of the mobile branch: a JSON PUT of the photo record to the same mobile device
     * endpoint, sending the auth token as the authorization argument.
     */
    private void uploadPhotoJson(PhotoResponse result) {
        String hostname;
        String urlPayload;

        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        String serverName = RenvaTroApplication.getServerConfig().getHost();

        hostname = serverName + ":" + port + "/Rest/DispositivoMovil/" + mobileDevice.getMovilId() + UrlParams.buildQuery(true);
        urlPayload = hostname;

        String authorization = RenvaTroApplication.getAppData().getAuthToken();

        photoJsonUpload = new HttpPutRequest(urlPayload, "application/json", result.getJson(), authorization, new ResponseCallback() {
            @Override
            public void onResponse(boolean response, String message) {
                loadingView.setVisibility(View.GONE);
                if (response) {
                    Toast.makeText(getActivity(), R.string.ok_uploading_picture, Toast.LENGTH_SHORT).show();
                } else {
                    retryView.setVisibility(View.VISIBLE);
                    photoView.setImageBitmap(null);
                    Toast.makeText(getActivity(), R.string.error_uploading_picture, Toast.LENGTH_SHORT).show();
                }
            }
        });
        photoJsonUpload.execute();

        loadingView.setVisibility(View.GONE);
    }

    /**
     * Always stores item type -1, so fragments made here take the device branch; the device is
     * kept in the arguments under the same key onCreate reads.
     */
    public static DevicePhotoFragment newInstance(Device device) {

        DevicePhotoFragment fragment = new DevicePhotoFragment();

        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putInt("EXTRA_ITEM_TYPE", -1);
        fragmentArguments.putParcelable("EXTRA_DEVICE_OBJECT", device);
        fragment.setArguments(fragmentArguments);

        return fragment;
    }

    /**
     * Clears the view first, so nothing of the previous image is left on screen, then shows the
     * local file scaled through ImageResizer with 300 by 300.
     */
    private void loadPhotoPreview() {
        photoView.setImageBitmap(null);
        ImageResizer resizer = new ImageResizer(photoPath);
        Bitmap mutableBitmap = resizer.resize(300, 300);
        photoView.setImageBitmap(mutableBitmap);
    }

    private void showSnackbar(final int mainTextStringId, final int actionStringId,
                              View.OnClickListener listener) {
        // Anchored to the activity's content view rather than to this fragment's layout.
        Snackbar.make(
                getActivity().findViewById(android.R.id.content),
                getResources().getString(mainTextStringId),
                Snackbar.LENGTH_LONG)
                .setAction(getString(actionStringId), listener).show();
    }

    /**
     * Shown after the storage permission is refused; the action opens the system details screen
     * for the app, where the user can grant it.
     */
    private void showPermissionDeniedSnackbar() {
        showSnackbar(R.string.permission_denied_explanation, R.string.settings,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package name is written out here rather than read from the context,
                        // so it has to match the application id.
                        Uri uri = Uri.fromParts("package",
                                "com.renvatro.android.Security24", null);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Shows the loading view, wraps the file as an image/jpeg FileUploadJob and puts it on the
     * shared queue. On success the callback chains to the record update for the current branch,
     * and on failure it shows retry and clears the preview.
     */
    private void uploadImage(String filePath) {
        loadingView.setVisibility(View.VISIBLE);
        retryView.setVisibility(View.GONE);

        PacketSender sender = new FileUploadJob(new SendCallback() {
            @Override
            public void onSmsFallback(List<String> messages, String number) {
                // When the upload falls back to SMS, the messages and number are passed on to the
                // application-wide result handler.
                RenvaTroApplication.getInstance().getSendResultHandler().handle(messages, number, true);
            }

            @Override
            public void onSuccess(String commUID, long timeProcessed, String response) {
                if (itemType != 1) {
                    uploadUserPhoto();
                }
                else
                {
                    uploadMobilePhoto();
                }
            }

            @Override
            public void onFailure(String commUID, long timeProcessed) {
                loadingView.setVisibility(View.GONE);
                retryView.setVisibility(View.VISIBLE);
                photoView.setImageBitmap(null);
                Toast.makeText(getActivity(), R.string.error_uploading_picture, Toast.LENGTH_SHORT).show();
            }
        }, filePath, "image/jpeg");

        Log.d("Photo", filePath);
        // The job is prepared before it is enqueued, so the queue receives a job that is ready to
        // run.
        sender.prepare();
        PacketQueue packetQueue = PacketQueue.getInstance();
        // requestId comes from the registration in onCreate. onDestroy cancels it when the fragment
        // is torn down.
        packetQueue.enqueue(sender, requestId);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the storage permission is requested with this code, so checking the first result is
        // enough. A grant reopens the gallery the user asked for.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                Log.i(TAG, "Permission granted, updates requested, starting location updates");
                openGallery();
            } else {
                // Permission denied.
                showPermissionDeniedSnackbar();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Restored in onCreate and onViewCreated, so a camera or gallery result that arrives after
        // recreation still finds the local file.
        outState.putString("PHOTO_PATH", photoPath);
        outState.putString("PHOTO_NAME", photoName);
        outState.putInt("EXTRA_ITEM_TYPE", itemType);
        // device and mobileDevice share one key. onCreate picks which field to restore with the same
        // itemType test, so the two must stay in step.
        outState.putParcelable("EXTRA_DEVICE_OBJECT", itemType != 1 ? device : mobileDevice);
        super.onSaveInstanceState(outState);
    }

    /**
     * After recreation with a saved photoPath, the preview is decoded after the first layout pass,
     * and the listener removes itself so it runs once. The server photo is then requested in every
     * case.
     */
    @Override
    public void onViewCreated(final View view,  Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        if (savedInstance != null) {
            photoPath = savedInstance.getString("PHOTO_PATH");

            if (photoPath != null && !photoPath.equals("")) {
                view.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override public void onGlobalLayout() {
                                // Ensure you call it only once :
                                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                loadPhotoPreview();

                            }
                        }
                );

            }
        }

        loadImage();
    }

    /**
     * Below Android 13 the picker needs READ_EXTERNAL_STORAGE. When that is missing, only the
     * request is made, and onRequestPermissionsResult calls this method again on a grant. On 13
     * and above, the pick intent is launched directly.
     */
    public void openGallery() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_PERMISSIONS_REQUEST_CODE);

        } else {

            Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, REQUEST_GALLERY);

        }

    }

    /**
     * Copies the picked file into a new file from createPhotoFile, so photoPath and photoName now
     * refer to the copy and not to the original in the gallery.
     */
    public void copyFile(String inputPath) throws IOException {

        // Creates input stream from source file
        FileInputStream inputStream = new FileInputStream(new File(inputPath));

        // Creates output stream to resultant file
        FileOutputStream outputStream = new FileOutputStream(createPhotoFile());

        FileChannel inChannel = inputStream.getChannel();
        FileChannel outChannel = outputStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);

        inputStream.close();
        outputStream.close();

    }

    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column and reads the first
     * row. The finally block closes the cursor even when the query or the column lookup throws.
     */
    public String getPathFromUri(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Camera OK: the camera has already written to photoPath through EXTRA_OUTPUT, so the file is
     * previewed and uploaded. Gallery OK: the file is resolved, copied, previewed and uploaded,
     * and any exception falls through to the error toast. Other OK results return silently.
     * Example: a cancelled camera gives a resultCode that is not OK, matches no branch, and
     * reaches the toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (REQUEST_CAMERA == requestCode && Activity.RESULT_OK == resultCode) {
            loadPhotoPreview();
            uploadImage(photoPath);
            return;
        } else if (REQUEST_GALLERY == requestCode && Activity.RESULT_OK == resultCode) {

            // A gallery result without data returns without showing the error toast.
            if (data == null) {
                return;
            }
            try {
                String path = getPathFromUri(data.getData());
                copyFile(path);
                loadPhotoPreview();
                uploadImage(photoPath);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (Activity.RESULT_OK == resultCode) {
            return;
        }

        Toast.makeText(getActivity(), getString(R.string.error_uploading_picture), Toast.LENGTH_SHORT).show();

    }

    /**
     * Does nothing when no app can handle the capture intent. Otherwise it creates the target file
     * first and passes its FileProvider Uri, so the camera writes the full image there instead of
     * returning a thumbnail.
     */
    public void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createPhotoFile();
            } catch (NullPointerException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match the FileProvider declared for the app, or getUriForFile
                // throws.
                Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.renvatro.android.Security24.provider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_CAMERA);
            } else {
                Toast.makeText(getActivity(), getString(R.string.error_uploading_picture), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Second step of the device branch: stores photoName as the user's image and PUTs the user's
     * image JSON to the user endpoint in HYBRID request mode.
     */
    public void uploadUserPhoto() {
        String applicationJsonType = "application/json";
        String hostname;
        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        String serverName = RenvaTroApplication.getServerConfig().getHost();
        hostname = serverName + ":" + port + "/Rest/Usuario/" + device.getUsuIdKey();
        String tokenQuery = UrlParams.buildQuery(true);
        String urlPayload = hostname + tokenQuery;

        // The record is updated before its JSON is built for the request below.
        device.setUsucImagen(photoName);

        userPhotoUpload = new HttpPutRequest(urlPayload, applicationJsonType, device.getJsonLinkImageWithUser(), new ResponseCallback() {
            @Override
            public void onResponse(boolean response, String message) {
                loadingView.setVisibility(View.GONE);
                if (response) {
                    Toast.makeText(getActivity(), R.string.ok_uploading_picture, Toast.LENGTH_SHORT).show();
                } else {
                    photoView.setImageBitmap(null);
                    retryView.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), R.string.error_uploading_picture, Toast.LENGTH_SHORT).show();
                }
            }
        }, RequestMode.HYBRID);
        userPhotoUpload.execute();
    }

    /**
     * Loads the server photo into photoView and runs again when retry is pressed. A new Picasso
     * instance is built on each call using the app's shared HTTP client, and NO_CACHE with
     * NO_STORE keeps a replaced photo from being served from memory.
     */
    public void loadImage() {
        retryView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        Picasso.Builder builder = new Picasso.Builder(getActivity());
        builder.listener(new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                // A failure whose message mentions 404 hides both overlays, leaving an empty view
                // with no retry offered; any other failure shows the retry view.
                if (exception.getMessage().contains("404")) {
                    loadingView.setVisibility(View.GONE);
                    retryView.setVisibility(View.GONE);
                } else {
                    loadingView.setVisibility(View.GONE);
                    retryView.setVisibility(View.VISIBLE);
                }
            }
        });

        builder.downloader(new com.jakewharton.picasso.OkHttp3Downloader(HttpClientFactory.getClient()));

        Picasso picasso = builder.build();

        picasso.load(buildPhotoUrl())
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(photoView, new Callback() {
                    @Override
                    public void onSuccess() {
                        loadingView.setVisibility(View.GONE);
                        retryView.setVisibility(View.GONE);
                    }
                    @Override
                    public void onError() {
                    }

                });
    }

    /**
     * Restores itemType and the object for the matching branch, from saved state after recreation
     * or from the arguments otherwise. It then registers the upload endpoint with the shared
     * queue, and does so on every creation, recreation included.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        if (savedInstanceState != null) {

            itemType = savedInstanceState.getInt("EXTRA_ITEM_TYPE", -1);

            if (itemType != 1) {
                device = savedInstanceState.getParcelable("EXTRA_DEVICE_OBJECT");

            } else {
                mobileDevice = savedInstanceState.getParcelable("EXTRA_DEVICE_OBJECT");
            }

            // photoPath and photoName survive recreation so a camera result that arrives
            // afterwards still finds the file the camera wrote to and sends its name.
            photoPath = savedInstanceState.getString("PHOTO_PATH");
            photoName = savedInstanceState.getString("PHOTO_NAME");

        } else {
            Bundle args = getArguments();

            // Example: a fragment from newInstance reads -1 here, so the device branch is taken.
            itemType = args.getInt("EXTRA_ITEM_TYPE", -1);

            if (itemType != 1) {
                device = getArguments().getParcelable("EXTRA_DEVICE_OBJECT");

            } else {
                mobileDevice = getArguments().getParcelable("EXTRA_DEVICE_OBJECT");
            }

        }
        // Se crea componente de envío de archivo
        String authorization = RenvaTroApplication.getAppData().getAuthToken();
        PacketRequest packet = new PacketRequest("/rest/upload/new?search=renvatroMiscFile", authorization);

        requestId = PacketQueue.getInstance().register(packet);
    }

    /**
     * Inflates the layout, binds the views and wires the buttons. Retry only reloads the server
     * photo and does not resend a failed upload.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,   ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.photo_device_fragment, container, false);

        photoView = rootView.findViewById(R.id.img_picked);
        loadingView = rootView.findViewById(R.id.view_loading);
        retryView = rootView.findViewById(R.id.view_retry);
        retryButton = rootView.findViewById(R.id.btn_retry);
        closeButton = rootView.findViewById(R.id.btnCerrar);
        galleryButton = rootView.findViewById(R.id.llGaleria);
        cameraButton = rootView.findViewById(R.id.llCamara);
        currentImageLayout = rootView.findViewById(R.id.llImagenActual);

        closeButton.setOnClickListener(this::onCloseClicked);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImage();
            }
        });
        galleryButton.setOnClickListener(this::onGalleryClicked);
        cameraButton.setOnClickListener(this::onCameraClicked);

        return rootView;
    }

    @Override
    public void onDestroy() {
        PacketQueue packetQueue = PacketQueue.getInstance();
        // Cancels the registration made in onCreate, which also stops any upload still waiting in
        // the queue under that id.
        packetQueue.cancel(requestId);

        // Every request built here is cancelled on teardown.
        if (userPhotoUpload != null)
        {
            userPhotoUpload.cancel();
        }
        if (photoFileUpload != null)
        {
            photoFileUpload.cancel();
        }
        if (photoJsonUpload != null)
        {
            photoJsonUpload.cancel();
        }

        super.onDestroy();
    }

}
