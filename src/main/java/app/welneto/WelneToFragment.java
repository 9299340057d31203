/*
 * Shows the image events of one account, named in the fragment arguments, and opens a chosen
 * event's JPEG full size. loadImages requests the first page of up to 50 rows. Its callback hands
 * the JSON to showRows, which replaces items and sets a new ImageEventAdapter. Tapping a row
 * builds a download URL from the event's folder and file, then shows the bitmap in imageView in
 * place of the list; the close button returns to the list or, with no image shown, leaves the
 * screen. The loaded rows are saved as JSON in the instance state, so a recreated screen rebuilds
 * the list without a request.
 */
package app.welneto;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.reflect.TypeToken;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.ImageEvent;
import com.renvatro.android.smartpanicsNG.domain.awcc.ImageEventResponse;

import rest.ResponseCallback;
import rest.RestRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.account3.AccountFragment;

import app.device.UrlParams;
import app.device.BitmapLoader;
import app.device.BitmapCallback;

import json.JsonParser;

public class WelneToFragment extends Fragment {

    private final static String TAG = "d";

    /**
     * Empty until a response arrives or saved rows are restored; onViewCreated sends a request
     * only while it is still empty.
     */
    private String restResponse = "";

    private ListView listView;

    private ImageView imageView;

    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout loadingLayout;
    /**
     * Set true when loadImages starts and false when its callback runs with the fragment still
     * attached.
     */
    boolean loading = false;
    private RelativeLayout retryLayout;
    private AppCompatButton retryButton;

    /**
     * Replaced rather than cleared on each load, and each replacement is wrapped in a new adapter,
     * so the adapter and the item click handler read the same list.
     */
    private List<ImageEvent> items = new ArrayList<>();

    String accountId;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the parsed rows, not the raw response, under "REST_RESPONSE"; onViewCreated reads
        // them back as a list of ImageEvent.
        String json = new JsonParser().toJson(items);
        outState.putString("REST_RESPONSE", json);
        super.onSaveInstanceState(outState);
    }

    private void showRefreshing() {
        swipeRefresh.setRefreshing(true);
    }

    private void onCloseClick(View v) {
        // With an image open, close only hides it and shows the list again; otherwise it pops this
        // fragment off the back stack.
        if (imageView.isShown()) {
            imageView.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.VISIBLE);
        }
        else {
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreate");
        return inflater.inflate(R.layout.account_event_image_fragments, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments()!= null)
            accountId = getArguments().getString(AccountFragment.KEY_ACCOUNT_ID);

        TextView labelAcountName = view.findViewById(R.id.labelAccount);
        labelAcountName.setText(getArguments().getString(AccountFragment.KEY_ACCOUNT_NAME));

        TextView textTitle = view.findViewById(R.id.text_title);
        textTitle.setText(getArguments().getString(AccountFragment.KEY_TITLE));

        ImageView imageClose = view.findViewById(R.id.btnCerrar);
        imageClose.setOnClickListener((v) -> onCloseClick(v));

        imageView = view.findViewById(R.id.image_view);
        swipeRefresh = view.findViewById(R.id.swipeContainer);

        retryLayout = view.findViewById(R.id.layoutReintentar);
        retryButton = view.findViewById(R.id.buttonReintentar);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImages();
            }
        });

        listView = view.findViewById(R.id.list);
        listView.setDividerHeight(0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view,
                                    final int position, long id) {
                ImageEvent item = items.get(position);

                String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
                // Built from the server address and port. For example, folder "cam1" and file
                // "evt7" give Path=video%5Ccam1 and filename=evt7.jpg, because Uri.encode escapes
                // the backslash and keeps the dot.
                String url = RenvaTroApplication.getServerConfig().getAddress() + ":" + port;
                url += "/rest/upload/get?search=RenvatroMiscFile&download=false";
                url += "&Path=" + Uri.encode("video\\" + item.getCarpeta());
                url += "&mimetype=image%2Fjpeg";
                url += "&filename=" + Uri.encode(item.getArchivo() + ".jpg");

                // Logged before the token is appended so it never reaches the log
                Log.d("Image URL", url);

                url += "&Oauth_Token=" + RenvaTroApplication.getOauthSession().getOauthToken();

                // The callback swaps the list for the loaded image, or shows a connection error
                // toast when the bitmap is null.
                new BitmapLoader(
                        new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                                // Dropped when the screen was left meanwhile.
                                if (getActivity() == null) {return;}
                                if (bitmap != null) {
                                    imageView.setImageBitmap(bitmap);
                                    swipeRefresh.setVisibility(View.GONE);
                                    imageView.setVisibility(View.VISIBLE);
                                } else {
                                    Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
                                }
                            }
                        }).execute(url);
            }
        });

        // Saved rows mark this as a recreated screen, so the request below is skipped.
        if (savedInstanceState != null && savedInstanceState.containsKey("REST_RESPONSE")) {
            restResponse = savedInstanceState.getString("REST_RESPONSE");
        }

        loadingLayout = view.findViewById(R.id.loading);
        loadingLayout.setVisibility(View.GONE);

        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        resetAndLoad();
                    }
                }
        );


        swipeRefresh.setColorSchemeResources(R.color.darkGrayRenvaTro, R.color.grayRenvaTro, R.color.darkGrayRenvaTro, R.color.black);

        // With no saved state but a non-empty restResponse, which can happen when this same
        // instance rebuilds its view, the items it already holds are shown again without a
        // request.
        if (restResponse.equals("")) {
            loadImages();
        } else {

            if (savedInstanceState != null) {
                // The TypeToken passes the full ArrayList<ImageEvent> type to fromJson, which a
                // plain class literal could not express.
                Type type = new TypeToken<ArrayList<ImageEvent>>() {
                }.getType();
                items =
                        new JsonParser().fromJson(restResponse, type);
                listView.setAdapter(new ImageEventAdapter(getActivity(), items));
            } else {
                listView.setAdapter(new ImageEventAdapter(getActivity(), items));
            }
        }
    }

    private void resetAndLoad() {
        // A fresh empty list and adapter clear the rows at once while the first page is fetched
        // again.
        items = new ArrayList<>();
        listView.setAdapter(new ImageEventAdapter(getActivity(), items));
        // Load first page
        loadImages();
    }

    public void loadImages() {
        loading = true;
        retryLayout.setVisibility(View.GONE);
        // Posted to the view's message queue instead of being called directly.
        swipeRefresh.post(() -> {
            showRefreshing();
        });

        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        String url = RenvaTroApplication.getServerConfig().getAddress() + ":" + port;
        // Asks for the first page only, with page=1, start=0 and limit=50.
        url += "/rest/search/AWCC_ImagenesDeEventos?cue_iid=" + accountId + "&page=1&start=0&limit=50";

        // Add params
        boolean withToken = false;
        // The URL already contains "?", so false is passed, the same rule WebViewFragment uses to
        // derive this argument.
        String params = UrlParams.buildQuery(withToken);
        url += params;

        String token = RenvaTroApplication.getAuthData().getToken();

        RestRequest r = new RestRequest(url, token, new ResponseCallback() {
            @Override
            public void onResponse( boolean isOk, String result ) {

                //Si fragmento no fue creado, return
                if(getActivity() == null) {return;}

                //Oculto cargando
                if(getLoadingLayout(WelneToFragment.this) != null) {
                    getLoadingLayout(WelneToFragment.this).setVisibility(View.GONE);
                }

                // On failure the spinner stops and the list keeps its current rows; on success the
                // raw text is kept in restResponse before showRows parses it.
                if( !isOk ) {
                    Toast.makeText( getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG ).show();
                    getSwipeRefresh(WelneToFragment.this).setRefreshing(false);
                }
                else {
                    setRestResponse(WelneToFragment.this, result);
                    showRows( result );
                }

                // Runs on both outcomes, but not when the early return for a detached fragment
                // fires.
                loading = false;
            }

        });
        r.execute();
    }


    void showRows(String result) {
        try
        {
            // On a parse error the previous list and adapter stay in place, and the error is shown.
            items = new JsonParser().fromJson(result, ImageEventResponse.class).getRows();
            listView.setAdapter(new ImageEventAdapter(getActivity(), items));
            swipeRefresh.setRefreshing(false);

        } catch ( Exception e ) {
            e.printStackTrace();
            Toast.makeText( getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG ).show();
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * These static accessors read or write the given instance's fields; the response callback uses
     * them to reach this fragment.
     */
    static void setRestResponse(WelneToFragment r, String restResponse2) {
        r.restResponse = restResponse2;
    }

    static List getItems(WelneToFragment r) {
        return r.items;
    }

    static ImageView getImageView(WelneToFragment r) {
        return r.imageView;
    }

    static SwipeRefreshLayout getSwipeRefresh(WelneToFragment r) {
        return r.swipeRefresh;
    }

    static RelativeLayout getLoadingLayout(WelneToFragment r) {
        return r.loadingLayout;
    }
}
