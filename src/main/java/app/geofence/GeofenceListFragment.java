/*
 * Shows and manages the geofences of one tracked device or one pet account, loading them from the
 * server, sorting them by name and binding them to a RecyclerView through GeofenceAdapter. A
 * non-null petDevice selects the pet path (FilteredQueryRequest and GeofenceDeleteRequest),
 * otherwise the device REST endpoints are used, while isPet only decides navigation and close
 * behaviour. The adapter listener stores the tapped row in selectedIndex and swaps the list for an
 * action menu, whose handlers then read geofences at that index to delete the entry or open
 * CrearGeocercaFragment at a given step. Each onResume reloads the list, and device and mode are
 * carried across recreation through onSaveInstanceState.
 */
package app.geofence;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.Device;
import com.renvatro.android.smartpanicsNG.domain.awcc.MobileDevice;
import com.renvatro.android.smartpanicsNG.features.tgroup.geofence.CrearGeocercaFragment;

import app.device.DeviceUtils;
import app.device.UrlParams;

import bf.FragmentNavigator;

import network.RequestMode;

import http.DeleteRequest;
import http.HttpPostRequest;
import http.HttpPutRequest;
import rest.ResponseCallback;
import rest.RestRequest;

import model.Geofence;

import executors.ExecutorProvider;

import removal.GeofenceDeleteRequest;

import listing.FilteredQueryRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ve.HostFragment;

import ui.ApiCallback;

import schedulers.IoScheduler;

public class GeofenceListFragment extends Fragment {

    private static final String logTag = "y";

    /**
     * Chooses between FragmentNavigator and HostFragment navigation and how close behaves; read
     * from arguments or saved state in onCreate.
     */
    private boolean isPet;

    private RecyclerView geofenceList;
    private RelativeLayout retryView, loadingView;
    private LinearLayout mainLayout, menuLayout, deleteLayout, editNameLayout, editGeoLayout, typeLayout;
    private TextView noAvailableText, configureText;
    private ImageView closeButton;
    private CardView addGeofenceCard;
    /**
     * Replaced, not cleared, on every load or failure, and handed to the adapter, so row positions
     * from adapter callbacks index into this list as it stood when that adapter was built.
     */
    private ArrayList<Geofence> geofences = new ArrayList<>();
    private Device device;
    private MobileDevice petDevice;
    private AppCompatButton retryButton;
    /**
     * Raw JSON of the last successful load, written to and restored from the saved instance state.
     */
    private String lastResponse = "";

    /**
     * Set only by onMenuClicked and read by the delete and edit handlers; it is a position in the
     * name-sorted geofences list.
     */
    private int selectedIndex;

    // section ui callbacks

    private void onCloseClicked(View view) {
        // In pet mode, the first close press dismisses the action menu and brings back the list
        // and the add card. Only a press with no menu showing pops the back stack.
        if (isPet) {
            if (menuLayout.isShown()) {
                menuLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
                addGeofenceCard.setVisibility(View.VISIBLE);
            } else {
                getParentFragmentManager().popBackStack();
            }
        } else {
            // Outside pet mode nothing is popped: the parent must be a HostFragment (the cast
            // throws otherwise), and its flMoviles container is hidden while cvConfView is shown
            // again.
            HostFragment fragment = (HostFragment) getParentFragment();
            fragment.getView().findViewById(R.id.flMoviles).setVisibility(View.GONE);
            fragment.getView().findViewById(R.id.cvConfView).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The branch follows petDevice, not isPet: pet geofences are deleted by object and id through
     * GeofenceDeleteRequest, device ones by list position through a REST DELETE.
     */
    private void onDeleteClicked(View view) {
        if (petDevice != null) {
            deletePetGeofence(geofences.get(selectedIndex));
        } else {
            deleteGeofence(selectedIndex);
        }
    }

    /**
     * Steps 1, 2 and 3 reach CrearGeocercaFragment as the STEP argument, which that fragment
     * interprets.
     */
    private void onEditNameClicked(View view) {
        openGeofenceEditor(1);
    }

    private void onEditGeoClicked(View view) {
        openGeofenceEditor(2);

    }

    private void onTypeClicked(View view) {
        openGeofenceEditor(3);
    }

    /**
     * Retry uses the device load whenever device is set, otherwise the pet load, which
     * dereferences petDevice.
     */
    private void onRetryClicked(View view) {
        if (device != null) {
            loadDeviceGeofences();
        } else {
            loadPetGeofences();
        }
    }

    /**
     * A pet creation gets CUENTA_ID and IS_PET, a device creation gets only IMEI, so device must
     * be non-null whenever petDevice is null.
     */
    private void onAddClicked(View view) {
        Fragment fragment = new CrearGeocercaFragment();
        Bundle bundle = new Bundle();

        if (petDevice != null) {
            bundle.putInt("CUENTA_ID", petDevice.getCuentaId());
            bundle.putBoolean("IS_PET", true);
        } else {
            bundle.putString("IMEI", device.getImei());
        }

        fragment.setArguments(bundle);

        if (!isPet) {
            HostFragment.showFragment(this.getParentFragmentManager(), fragment);
        } else {
            FragmentNavigator.openFragment(this.getParentFragmentManager(), fragment);
        }
    }

    /**
     * Copies the selected geofence into arguments for CrearGeocercaFragment; selectedIndex must
     * still point into the current geofences list.
     */
    private void openGeofenceEditor(int step) {
        Geofence geofence = geofences.get(selectedIndex);
        Fragment fragment = new CrearGeocercaFragment();
        Bundle bundle = new Bundle();

        bundle.putInt("STEP", step);
        bundle.putString("ID", geofence.getId());
        bundle.putString("NOMBRE", geofence.getNombre());
        bundle.putString("GEOTYPE", geofence.getGeoType());
        bundle.putString("TYPE", geofence.getType());

        // getType() must be non-null here. Polygons pass only PATH plus the common keys and always
        // open through FragmentNavigator, whatever isPet is, without CUENTA_ID, IMEI or ENABLED.
        if (geofence.getType().equals("polygon")) {
            bundle.putString("PATH", geofence.getPath());
            fragment.setArguments(bundle);
            FragmentNavigator.openFragment(getParentFragmentManager(), fragment);
        } else {

            // Circular geofences pass centre and radius; RADIO is stored as a long.
            bundle.putDouble("LATITUD", geofence.getLatitud());
            bundle.putDouble("LONGITUD", geofence.getLongitud());
            bundle.putLong("RADIO", geofence.getRadio());

            if (petDevice != null) {
                bundle.putInt("CUENTA_ID", petDevice.getCuentaId());
                bundle.putBoolean("IS_PET", isPet);
                // Pet edits send ENABLED as 1 instead of the geofence's own flag.
                bundle.putInt("ENABLED", 1);
            } else {
                bundle.putInt("ENABLED", geofence.getEnabled());
                bundle.putString("IMEI", geofence.getImei());
            }

            fragment.setArguments(bundle);

            if (!isPet) {
                HostFragment.showFragment(getParentFragmentManager(), fragment);
            } else {

                FragmentNavigator.openFragment(getParentFragmentManager(), fragment);
            }
        }
    }

    // endsection

    public static GeofenceListFragment newInstance(Device device) {
        // Device-mode arguments carry no EXTRA_DEVICE_OBJECT_PET key, so petDevice comes out null
        // in onCreate and the device path is used.
        GeofenceListFragment fragment = new GeofenceListFragment();
        Bundle args = new Bundle();


        args.putParcelable("EXTRA_DEVICE_OBJECT", device);
        args.putBoolean("EXTRA_IS_PET", true);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * These keys must match the ones read in onCreate and written in onSaveInstanceState.
     */
    public static GeofenceListFragment newPetInstance(MobileDevice mobileDevice, boolean isPet) {
        GeofenceListFragment fragment = new GeofenceListFragment();
        Bundle args = new Bundle();


        args.putParcelable("EXTRA_DEVICE_OBJECT_PET", mobileDevice);
        args.putBoolean("EXTRA_IS_PET", isPet);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");
        // Saved state wins over arguments so a recreated fragment keeps its device objects; on
        // first creation getArguments() must be non-null, which both factory methods ensure.
        if (savedInstanceState != null) {
            device = savedInstanceState.getParcelable("EXTRA_DEVICE_OBJECT");
            petDevice = savedInstanceState.getParcelable("EXTRA_DEVICE_OBJECT_PET");
            isPet = savedInstanceState.getBoolean("EXTRA_IS_PET");
            lastResponse = savedInstanceState.getString("EXTRA_RESPONSE");
        } else {
            device = getArguments().getParcelable("EXTRA_DEVICE_OBJECT");
            petDevice = getArguments().getParcelable("EXTRA_DEVICE_OBJECT_PET");
            isPet = getArguments().getBoolean("EXTRA_IS_PET");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_geocercas, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds views and click handlers once per view; the loading overlay starts hidden and the
        // list is registered for the context menu handled by onContextItemSelected.
        noAvailableText = view.findViewById(R.id.fra_geocercas_txt_noavailable);
        mainLayout = view.findViewById(R.id.fra_geocercas_lay_main);
        retryView = view.findViewById(R.id.view_retry);
        retryButton = view.findViewById(R.id.btn_retry);
        closeButton = view.findViewById(R.id.btnCerrar);
        menuLayout = view.findViewById(R.id.llMenuGeo);
        deleteLayout = view.findViewById(R.id.llDelGeo);
        editNameLayout = view.findViewById(R.id.llEditName);
        editGeoLayout = view.findViewById(R.id.llEditGeo);
        typeLayout = view.findViewById(R.id.llTypeGeo);
        addGeofenceCard = view.findViewById(R.id.buttonAgregarGeocerca);
        configureText = view.findViewById(R.id.tvConfigurarGeo);

        closeButton.setOnClickListener(this::onCloseClicked);
        deleteLayout.setOnClickListener(this::onDeleteClicked);
        editNameLayout.setOnClickListener(this::onEditNameClicked);
        editGeoLayout.setOnClickListener(this::onEditGeoClicked);
        typeLayout.setOnClickListener(this::onTypeClicked);
        retryButton.setOnClickListener(this::onRetryClicked);
        geofenceList = view.findViewById(R.id.listGeocercas);
        geofenceList.setLayoutManager(new LinearLayoutManager(requireContext()));
        this.registerForContextMenu(geofenceList);
        addGeofenceCard.setOnClickListener(this::onAddClicked);
        loadingView = view.findViewById(R.id.view_loading);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the editor or creator refetches the list.
        if (petDevice != null) {
            mainLayout.setVisibility(View.VISIBLE);
            noAvailableText.setVisibility(View.GONE);
            loadPetGeofences();
        } else {
            // Device geofences load only when the group flag is not 1 or the device is this phone.
            // Example: getGroupEnabled() 1 and a different IMEI shows the not-available text,
            // hides the list and add card and sends no request; a null device takes the same
            // branch.
            if (device != null && (device.getGroupEnabled() != 1 || device.getImei().equals(DeviceUtils.getImei(getActivity())))) {
                mainLayout.setVisibility(View.VISIBLE);
                noAvailableText.setVisibility(View.GONE);
                loadDeviceGeofences();
            } else {
                noAvailableText.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.GONE);
                addGeofenceCard.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One listener shared by every adapter this fragment builds.
     */
    GeofenceAdapter.GeofenceAdapterListener adapterListener = new GeofenceAdapter.GeofenceAdapterListener() {
        @Override
        public void onMenuClicked(int position) {
            // Hides the list and add card behind the action menu and remembers the row for the
            // menu handlers.
            mainLayout.setVisibility(View.GONE);
            addGeofenceCard.setVisibility(View.GONE);
            menuLayout.setVisibility(View.VISIBLE);
            selectedIndex = position;
        }

        @Override
        public void onEnabledToggled(int pos, boolean isChecked) {
            // Changes the in-memory geofence before sending it, so the row keeps the new state
            // whatever the server answers; checked true gives enabled 1, false gives 0.
            Geofence geofence = geofences.get(pos);
            geofence.setEnabled(isChecked ? 1 : 0);

            updateGeofence(geofence);
        }
    };

    private void updateGeofence(Geofence thisGeofence) {
        // Targets the geofence's own resource, address:port/rest/smarttrackgeofense/{id}, with the
        // query that UrlParams.buildQuery(true) appends.
        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        String url = RenvaTroApplication.getServerConfig().getAddress() + ":" + port
                + "/rest/smarttrackgeofense/"
                + thisGeofence.getId()
                + UrlParams.buildQuery(true);


        Log.d(logTag, "Geofence json: " + thisGeofence.toJson().toString());

        String authToken = RenvaTroApplication.getSession().getToken();
        JSONObject parameters;
        // Polygons are sent as toJsonPolygon(), all other types as toJson(); the log line above
        // always prints toJson().
        if (thisGeofence.getType().equals("polygon")) {
            parameters = thisGeofence.toJsonPolygon();
        } else {
            parameters = thisGeofence.toJson();
        }

        HttpPutRequest request = new HttpPutRequest(url, "application/json", parameters.toString(), authToken, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                // requireContext() throws if the fragment has been detached by the time the
                // response arrives.
                if (success) {
                    Toast.makeText(
                            requireContext(),
                            getText(R.string.edit_geofence_ok),
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    Toast.makeText(
                            requireContext(),
                            getText(R.string.edit_geofence_error),
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        });

        request.execute();
    }

    /**
     * Hides retry, shows the loading overlay and fetches the device's geofences; device must be
     * non-null.
     */
    public void loadDeviceGeofences() {
        retryView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        String baseAddr = RenvaTroApplication.getServerConfig().getAddress() + ":" + port;
        // The IMEI is escaped with JSONObject.quote and the whole array is then URI-encoded into
        // one query value. Example: IMEI 123 gives [{"property":"Imei","value":"123"}] before
        // encoding.
        String filter = Uri.encode("[" + "{\"property\":\"Imei\",\"value\":" + JSONObject.quote(device.getImei()) + "}" + "]");

        // The request asks for at most 1000 rows.
        String url = baseAddr + "/rest/smarttrackgeofense/?limit=1000&filter=" + filter + UrlParams.buildQuery(false);

        Log.i("GEOFENCES", url);
        RestRequest request = new RestRequest(url, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                // loadingView is checked for null before use. List work is skipped when getActivity() is
                // null, because the adapter is built from it.
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (success) {
                    // Parse
                    if (getActivity() != null) {
                        lastResponse = response;
                        parseGeofences(lastResponse);
                    }
                } else {
                    if (getActivity() != null) {
                        // On failure an empty list and adapter replace the old rows, so no stale
                        // row can be selected, and retry is shown.
                        geofences = new ArrayList<>();
                        GeofenceAdapter adapter = new GeofenceAdapter(getActivity(), geofences, petDevice != null);
                        adapter.setListener(adapterListener);
                        geofenceList.setAdapter(adapter);
                        retryView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, RequestMode.HYBRID);

        request.execute();
    }

    /**
     * Requests the pet account's geofences through FilteredQueryRequest on the shared IO scheduler
     * and executor; petDevice must be non-null.
     */
    private void loadPetGeofences() {
        retryView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        ApiCallback<String> callback = new ApiCallback<String>() {
            @Override
            public void onSuccess(String response) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }

                mainLayout.setVisibility(View.VISIBLE);
                addGeofenceCard.setVisibility(View.VISIBLE);
                menuLayout.setVisibility(View.GONE);
                lastResponse = response;
                parseGeofences(lastResponse);
            }

            @Override
            public void onError(Throwable e) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (getActivity() != null) {
                    geofences = new ArrayList<>();
                    GeofenceAdapter adapter = new GeofenceAdapter(getActivity(), geofences, petDevice != null);
                    adapter.setListener(adapterListener);
                    geofenceList.setAdapter(adapter);
                    retryView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onComplete() {
            }
        };
        FilteredQueryRequest request = new FilteredQueryRequest(IoScheduler.get(), ExecutorProvider.get());
        // Two conditions: MetaData must not be LIKE polyline, and cuentaId, inserted as a bare
        // number, must match the account.
        String filter = "[{\"property\":\"MetaData:LIKENOT\",\"value\":\"polyline\"},{\"property\":\"cuentaId\",\"value\":" + petDevice.getCuentaId() + "}]";
        request.setFilter(filter);
        request.execute(callback);
    }

    /**
     * Expects an object with a rows array; each row is parsed by Geofence.parseJson, told whether
     * it is a pet row.
     */
    void parseGeofences(String response) {
        try {
            geofences = new ArrayList<>();
            JSONObject reply = new JSONObject(response);

            JSONArray rows = reply.getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                Geofence geofence = new Geofence();

                // The first row that fails to parse shows retry and returns without rebuilding the
                // adapter.
                if (!geofence.parseJson(rows.getJSONObject(i), petDevice != null)) {
                    // Error
                    retryView.setVisibility(View.VISIBLE);
                    return;
                }
                geofences.add(geofence);
            }

            if (geofenceList != null) {
                // Case-insensitive sort by name; example: "beta" and "Alpha" end as Alpha, beta. A
                // null name throws inside the sort and is caught below, showing retry.
                Collections.sort(geofences, new Comparator<Geofence>() {
                    @Override
                    public int compare(Geofence o1, Geofence o2) {
                        return o1.getNombre().compareToIgnoreCase(o2.getNombre());
                    }
                });

                // The adapter needs an activity, so binding is skipped while detached.
                if (getActivity() != null) {
                    GeofenceAdapter adapter = new GeofenceAdapter(getActivity(),
                            geofences, petDevice != null);
                    adapter.setListener(adapterListener);
                    geofenceList.setAdapter(adapter);

                    // An empty result keeps the list area visible and shows the configure hint.
                    if (geofences.size() == 0) {
                        configureText.setVisibility(View.VISIBLE);
                    } else {
                        configureText.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception jsonEx) {
            // Any parse or runtime error in the steps above ends here and shows retry.
            jsonEx.printStackTrace();
            retryView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id 0 deletes the long-pressed row; every other id is still reported as handled. The
        // menu info must be an AdapterContextMenuInfo or the cast throws.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();

        if (id == 0) {

        /*
         * Eliminar Geocerca
         */

            deleteGeofence(info.position);
        }
        return true;
    }

    /**
     * Deletes the device geofence at the given position through the same resource URL the update
     * uses, then refreshes.
     */
    protected void deleteGeofence(final int position) {
        Geofence geocerca = geofences.get(position);

        loadingView.setVisibility(View.VISIBLE);

        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        String baseAddr = RenvaTroApplication.getServerConfig().getAddress();
        String url = baseAddr + ":" + port + "/rest/smarttrackgeofense/" + geocerca.getId() + UrlParams.buildQuery(true);
        DeleteRequest request = new DeleteRequest(url, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (success) {
                    if (getActivity() != null) {
                        Toast.makeText(
                                getActivity(),
                                R.string.delete_geofence_ok,
                                Toast.LENGTH_LONG
                        ).show();
                        // The reload and the login push are both asynchronous; the menu is closed
                        // right away without waiting for them.
                        loadDeviceGeofences();
                        // device must be non-null here. Only the device branch of onDeleteClicked
                        // and onContextItemSelected reach this call.
                        sendLoginPush();

                        //Cerrar menu y mostrar geofences
                        menuLayout.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.VISIBLE);
                        addGeofenceCard.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(
                                getActivity(),
                                R.string.delete_geofence_error,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
        }, RequestMode.HYBRID);

        request.execute();
    }

    /**
     * Deletes by the geofence's id and, on success, reloads the pet list and returns to it.
     */
    protected void deletePetGeofence(Geofence geofence) {
        loadingView.setVisibility(View.VISIBLE);

        ApiCallback<String> callback = new ApiCallback<String>() {
            @Override
            public void onSuccess(String response) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (getActivity() != null) {
                    Toast.makeText(
                            getActivity(),
                            R.string.delete_geofence_ok,
                            Toast.LENGTH_LONG
                    ).show();
                    loadPetGeofences();

                    //Cerrar menu y mostrar geofences
                    menuLayout.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.VISIBLE);
                    addGeofenceCard.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (getActivity() != null) {
                    Toast.makeText(
                            getActivity(),
                            R.string.delete_geofence_error,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }

            @Override
            public void onComplete() {
            }
        };
        GeofenceDeleteRequest request = new GeofenceDeleteRequest(IoScheduler.get(), ExecutorProvider.get());
        request.setGeofenceId(geofence.getId());
        request.execute(callback);
    }

    // Asks the tracked device to refresh its login through a push; on this device the update runs locally.
    private void sendLoginPush() {
        // A device other than this phone with a push token gets a queued push; this phone
        // refreshes its login locally; another device without a token gets neither.
        if (device.getPushToken()!=null && !device.getImei().equals(DeviceUtils.getImei(getContext()))) {
            JSONObject newTokenRequest = new JSONObject();
            try {
                newTokenRequest.put("Name", "");
                newTokenRequest.put("ppq_estado", 0);
                // ppq_msg is a JSON string, not a nested object: data.action UPDATE_LOGIN, a
                // content_available notification, and the token escaped by JSONObject.quote as the
                // to field.
                newTokenRequest.put("ppq_msg", "{\"data\":{\"action\":\"UPDATE_LOGIN\"},\"notification\":{\"content_available\":true},\"to\":" + JSONObject.quote(device.getPushToken()) + "}");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
            String url = RenvaTroApplication.getServerConfig().getAddress() + ":"
                    + port + "/rest/p_push_queue/"
                    + UrlParams.buildQuery(true);
            Log.i("PUSH REQUEST", url);
            String authToken = RenvaTroApplication.getSession().getToken();
            try {
                // The answer is only logged, and any exception from building or sending the
                // request is swallowed.
                HttpPostRequest request = new HttpPostRequest(url, "application/json", newTokenRequest.toString(), authToken, new ResponseCallback() {
                    @Override
                    public void onResponse(boolean success, String response) {
                        Log.i("PUSH REQUEST", "Push notification requested for user");
                    }
                });

                request.execute();
            } catch (Exception ignored) {
            }
        } else {
            if (device.getImei().equals(DeviceUtils.getImei(getContext()))) {
                RenvaTroApplication.getAppController().updateLogin();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate. The raw last response is saved together with both
        // device objects.
        outState.putString("EXTRA_RESPONSE", lastResponse);
        outState.putParcelable("EXTRA_DEVICE_OBJECT", device);
        outState.putParcelable("EXTRA_DEVICE_OBJECT_PET", petDevice);
        outState.putBoolean("EXTRA_IS_PET", isPet);
        super.onSaveInstanceState(outState);
    }
}
