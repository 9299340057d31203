/*
 * Shows one vehicle passed as a serialized argument: its name and GPS time in labels, and a single
 * marker on a child map fragment. The vehicle is read in onViewCreated before the map is
 * requested, so onMapReady always has it. The close button hides the parent host's vehicle panel
 * and shows its configuration view.
 */
package app.vehicle.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.MobileDevice;

import java.text.SimpleDateFormat;
import java.util.Locale;

import ve.HostFragment;

/** First tab of a vehicle: its last position on the map, with its name and the time of that report. */
public class MapFragment extends Fragment implements OnMapReadyCallback {

    private MobileDevice vehicle;

    public static MapFragment newInstance(MobileDevice vehicle) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        // Arguments survive fragment recreation, so the vehicle comes back without extra saved
        // state.
        args.putSerializable("MOVIL", vehicle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vehicle_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        vehicle = (MobileDevice) requireArguments().getSerializable("MOVIL");
        ((TextView) view.findViewById(R.id.labelName)).setText(vehicle.getNombre());
        TextView date = view.findViewById(R.id.labelDate);
        // With no GPS time, the date label keeps whatever text its layout gives it.
        if (vehicle.getFechaHoraGPS() != null) {
            // The pattern is day first with a 24-hour clock; Locale.US keeps the digits Western
            // whatever the device language.
            date.setText(getString(R.string.date_time_position) + ": "
                    + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(vehicle.getFechaHoraGPS()));
        }
        view.findViewById(R.id.btnCerrar).setOnClickListener(v -> {
            // Requires the parent fragment to be a HostFragment whose view exists.
            View host = ((HostFragment) getParentFragment()).requireView();
            host.findViewById(R.id.flMoviles).setVisibility(View.GONE);
            host.findViewById(R.id.cvConfView).setVisibility(View.VISIBLE);
        });
        SupportMapFragment map = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.flMapaMovil);
        // After recreation the fragment manager restores the child map, so a new one is added only
        // the first time.
        if (map == null) {
            map = new SupportMapFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.flMapaMovil, map).commit();
        }
        map.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLng position = new LatLng(vehicle.getLatitud(), vehicle.getLongitud());
        // Clearing first means a repeated onMapReady still leaves a single marker.
        googleMap.clear();
        googleMap.addMarker(new MarkerOptions().position(position)).setTag(vehicle);
        // Centres the camera on the vehicle at zoom level 15.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
    }
}
