/*
 * Shows the account's vehicles on a map and in a list, filters the markers by state, and opens a
 * vehicle's tabs when its marker is tapped. onViewCreated selects all four states, wires the
 * lists, requests the map and starts the download. The map and the download can finish in either
 * order; showMarkers draws only once both exist. Filter and visibility changes redraw without
 * moving the camera.
 */
package ve;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.EstadoMovil;
import com.renvatro.android.smartpanicsNG.domain.awcc.MobileDevice;
import com.renvatro.android.smartpanicsNG.features.common.tabs.SlidingTabLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.device.NetworkUtils;
import app.device.UrlParams;
import app.vehicle.adapters.MovilEstadoAdapter;
import app.vehicle.adapters.MovilStatusAdapter;
import app.vehicle.model.MovilItem;
import app.vehicle.ui.VehiclePagerAdapter;
import json.JsonParser;
import rest.ResponseCallback;
import rest.RestRequest;

/**
 * The MY VEHICLES tab: the account's vehicles on a map, narrowed by state and shown or hidden one by
 * one in the configuration card (cvConfView). Tapping a vehicle opens its tabs (map, events,
 * details, geofences) in flMoviles; the pages' close buttons bring the card back.
 */
public class HostFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        MovilEstadoAdapter.SelectionListener, MovilStatusAdapter.StatusListener {

    /** A vehicle whose last report is older than this counts as "old". */
    private static final long OLD_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * The list handed to the vehicle adapter. showVehicles refills it and then notifies the
     * adapter.
     */
    private final List<MovilItem> vehicles = new ArrayList<>();
    /**
     * Ordered moving, stopped, old, alarm, matching the numbers stateOf returns.
     */
    private final List<EstadoMovil> states = new ArrayList<>();
    private MovilEstadoAdapter stateAdapter;
    private RecyclerView vehicleList;
    /**
     * Null until onMapReady; showMarkers does nothing before then.
     */
    private GoogleMap map;
    private ViewPager pager;
    private SlidingTabLayout tabs;
    private View emptyLabel;

    /** Shows a fragment over the whole tab, on the back stack of the manager given (this host's). */
    public static void showFragment(FragmentManager manager, Fragment fragment) {
        // addToBackStack lets the back button undo the replacement.
        manager.beginTransaction().replace(R.id.flHostContent, fragment).addToBackStack(null).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vehicles_host, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cleared first so that a recreated view does not append the states again to the same
        // list.
        states.clear();
        for (int name : new int[]{R.string.state_moving, R.string.state_stopped, R.string.state_old, R.string.state_alarm}) {
            states.add(new EstadoMovil(getString(name)));
        }
        stateAdapter = new MovilEstadoAdapter(requireContext(), states, this);
        // Every state starts selected, so all vehicles appear on the map at first.
        for (int i = 0; i < states.size(); i++) {
            stateAdapter.setSelected(i, true);
        }
        RecyclerView stateList = view.findViewById(R.id.rvEstados);
        stateList.setLayoutManager(new LinearLayoutManager(requireContext()));
        stateList.setAdapter(stateAdapter);
        vehicleList = view.findViewById(R.id.rvMoviles);
        vehicleList.setLayoutManager(new LinearLayoutManager(requireContext()));
        vehicleList.setAdapter(new MovilStatusAdapter(requireContext(), vehicles, this));
        emptyLabel = view.findViewById(R.id.tvSinMoviles);
        pager = view.findViewById(R.id.vpMovil);
        tabs = view.findViewById(R.id.tabsMovil);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.flMapaMoviles);
        // After a recreation the child manager still holds the map fragment, so a new one is added
        // only when none is found.
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.flMapaMoviles, mapFragment).commit();
        }
        mapFragment.getMapAsync(this);
        loadVehicles();
    }

    private void loadVehicles() {
        String url = NetworkUtils.getBaseUrl()
                + "/Rest/DispositivoMovil/?page=1&start=0&limit=1000" + UrlParams.buildQuery(false);
        new RestRequest(url, RenvaTroApplication.getSession().getToken(), new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                // The reply can arrive after the view is destroyed. In that case it is dropped
                // instead of touching views that no longer exist.
                if (getView() != null) {
                    showVehicles(success, response);
                }
            }
        }).execute();
    }

    private void showVehicles(boolean success, String response) {
        // Cleared before parsing, so a failed request leaves the list empty. Rows parsed before a
        // bad row are kept.
        vehicles.clear();
        try {
            if (!success) {
                // A failed request takes the same path as a bad reply, so both end in one
                // connection-error toast.
                throw new IllegalStateException(response);
            }
            JSONArray rows = new JSONObject(response).getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                vehicles.add(new MovilItem(new JsonParser().fromJson(rows.getJSONObject(i).toString(), MobileDevice.class), View.VISIBLE));
            }
        } catch (Exception e) {
            Toast.makeText(requireContext(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
        }
        vehicleList.getAdapter().notifyDataSetChanged();
        emptyLabel.setVisibility(vehicles.isEmpty() ? View.VISIBLE : View.GONE);
        showMarkers(true);
    }

    /** 0 moving, 1 stopped, 2 old, 3 alarm: the positions of the state list. */
    static int stateOf(MobileDevice vehicle) {
        Date gps = vehicle.getFechaHoraGPS();
        Date alarm = vehicle.getFechaHoraUltimaAlarma();
        // An alarm at or after the last GPS fix wins. Example: an alarm at 10:05 with a fix at
        // 10:00 gives 3, while an alarm at 09:00 with a fix at 10:00 moves on to the later checks.
        if (alarm != null && (gps == null || !alarm.before(gps))) {
            return 3;
        }
        // No fix, or a fix more than 24 hours old (say 25 hours), gives 2.
        if (gps == null || System.currentTimeMillis() - gps.getTime() > OLD_MILLIS) {
            return 2;
        }
        try {
            // A speed of "12.5" gives 0 (moving). "0", or text that does not parse as a number,
            // gives 1 (stopped).
            return Double.parseDouble(vehicle.getVelocidad()) > 0 ? 0 : 1;
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** One marker per vehicle that is shown and whose state is selected; the camera frames them. */
    private void showMarkers(boolean frame) {
        if (map == null) {
            return;
        }
        // Removes every marker first, so each call rebuilds the map from the current list and
        // filter.
        map.clear();
        List<Integer> selected = stateAdapter.getSelectedPositions();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        boolean any = false;
        for (MovilItem item : vehicles) {
            MobileDevice vehicle = item.getMovil();
            // A vehicle needs both its own visibility and a selected state. Example: a shown
            // vehicle in alarm disappears when the alarm state is unselected.
            if (item.getVisibility() == View.VISIBLE && selected.contains(stateOf(vehicle))) {
                LatLng position = new LatLng(vehicle.getLatitud(), vehicle.getLongitud());
                Marker marker = map.addMarker(new MarkerOptions().position(position));
                marker.setTag(vehicle);
                bounds.include(position);
                any = true;
            }
        }
        // The any flag guards bounds.build(), which throws when no point was included. With frame
        // false the camera stays where it is.
        if (any && frame) {
            // 80 is the padding in pixels between the markers and the map's edge.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 80));
        }
    }

    /** Opens the vehicle's tabs in place of the configuration card. */
    public void openVehicle(MobileDevice vehicle) {
        // Each open builds a new pager adapter on this fragment's child manager.
        pager.setAdapter(new VehiclePagerAdapter(vehicle, getChildFragmentManager(), requireContext()));
        tabs.setViewPager(pager);
        // Hiding the card and showing flMoviles swaps the configuration view for the vehicle tabs.
        requireView().findViewById(R.id.cvConfView).setVisibility(View.GONE);
        requireView().findViewById(R.id.flMoviles).setVisibility(View.VISIBLE);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMarkerClickListener(this);
        // Draws any vehicles that loaded before the map was ready, and frames them.
        showMarkers(true);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The tag is the MobileDevice that showMarkers attached to this marker.
        openVehicle((MobileDevice) marker.getTag());
        // Returning true consumes the tap, so the map skips its default centring and info window.
        return true;
    }

    @Override
    public void onSelectionChanged() {
        // Redraws without framing, so changing the filter does not move the camera.
        showMarkers(false);
    }

    @Override
    public void onStatusChanged() {
        // The same redraw, after a vehicle is shown or hidden in the list.
        showMarkers(false);
    }
}
