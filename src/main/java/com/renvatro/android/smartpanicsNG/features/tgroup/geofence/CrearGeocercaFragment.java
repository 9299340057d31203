/*
 * Geofence editor driven by a step counter. onNext validates the visible step and either advances
 * or calls save; showStep toggles the three panels, and map taps set the shape in center and path.
 * A new geofence starts at step 1 and saves after step 3, while an edit opens at the step named by
 * STEP and saves straight from it. The map arrives asynchronously, so drawShape does nothing until
 * it is set and runs once more when it is.
 */
package com.renvatro.android.smartpanicsNG.features.tgroup.geofence;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

import app.device.NetworkUtils;
import app.device.UrlParams;
import http.HttpPostRequest;
import http.HttpPutRequest;
import rest.ResponseCallback;

/**
 * Creates a geofence in three steps (name, circle on the map, alert type), or edits one of them
 * (STEP 1, 2 or 3) of the geofence given by ID. A device's geofence carries its IMEI and enabled
 * flag, a pet's its account (CUENTA_ID). A polygon is redrawn by tapping its corners.
 */
public class CrearGeocercaFragment extends Fragment {

    /**
     * This array is parallel to GEO_TYPE_BUTTONS: index i pairs the server's alert-type value with
     * its radio button, both for preselection and for save.
     */
    private static final String[] GEO_TYPES = {"entrada", "salida", "ambas"};
    private static final int[] GEO_TYPE_BUTTONS = {R.id.rbEntrada, R.id.rbSalida, R.id.rbAmbas};

    /**
     * Step 1 is the name, 2 the zone and 3 the alert type. Only onNext increases it, and never
     * past 3, because step 3 always saves.
     */
    private int step;
    /**
     * True whenever the arguments carry ID; it decides PUT versus POST, the title, and that the
     * button saves on any step.
     */
    private boolean editing;
    private String type = "circle";
    private LatLng center;
    private JSONArray path = new JSONArray();
    private GoogleMap map;
    private EditText nameField, radiusField;
    private RadioGroup typeGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_crear_geocerca, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        editing = args.containsKey("ID");
        // A new geofence ignores STEP and always starts at 1.
        step = editing ? args.getInt("STEP", 1) : 1;
        nameField = view.findViewById(R.id.etNombre);
        radiusField = view.findViewById(R.id.etRadio);
        typeGroup = view.findViewById(R.id.rgTipo);
        nameField.setText(args.getString("NOMBRE", ""));
        type = args.getString("TYPE", "circle");
        if ("polygon".equals(type)) {
            try {
                // A PATH that does not parse leaves an empty outline, which step 2 rejects until
                // three corners are tapped.
                path = new JSONArray(args.getString("PATH", "[]"));
            } catch (Exception e) {
                path = new JSONArray();
            }
            view.findViewById(R.id.llRadio).setVisibility(View.GONE);
        } else if (args.containsKey("LATITUD")) {
            center = new LatLng(args.getDouble("LATITUD"), args.getDouble("LONGITUD"));
            // RADIO is read as a long; when it is absent, getLong gives 0, which step 2 would
            // reject.
            radiusField.setText(String.valueOf(args.getLong("RADIO")));
        }
        // Selects the button whose value equals GEOTYPE; a missing or unknown value leaves none
        // checked, so step 3 asks for one.
        for (int i = 0; i < GEO_TYPES.length; i++) {
            if (GEO_TYPES[i].equals(args.getString("GEOTYPE"))) {
                typeGroup.check(GEO_TYPE_BUTTONS[i]);
            }
        }
        ((TextView) view.findViewById(R.id.tvTitle)).setText(editing ? R.string.edit_geofence : R.string.new_geofence);
        view.findViewById(R.id.btnCerrar).setOnClickListener(v -> getParentFragmentManager().popBackStack());
        view.findViewById(R.id.btnSiguiente).setOnClickListener(v -> onNext());
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.flMapaGeocerca);
        // After recreation, the child map fragment is found and reused instead of a second one
        // being added.
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.flMapaGeocerca, mapFragment).commit();
        }
        mapFragment.getMapAsync(googleMap -> {
            map = googleMap;
            map.setOnMapClickListener(this::onMapClicked);
            drawShape();
            if (center != null) {
                // Only a circle loaded with LATITUD has a centre at this point, so a polygon or a
                // new geofence keeps the map's default camera.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 15));
            }
        });
        showStep();
    }

    /**
     * The button reads save on step 3 and on every step while editing, matching when onNext saves.
     */
    private void showStep() {
        View view = requireView();
        view.findViewById(R.id.llPasoNombre).setVisibility(step == 1 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.llPasoZona).setVisibility(step == 2 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.llPasoTipo).setVisibility(step == 3 ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.tvSiguiente)).setText(editing || step == 3 ? R.string.save : R.string.next);
    }

    /** A tap sets the circle's centre, or for a polygon adds a corner (the first tap starts a new outline). */
    private void onMapClicked(LatLng point) {
        if ("polygon".equals(type)) {
            // For polygons, center doubles as an outline-started flag. A loaded PATH leaves it
            // null, so the first tap discards those corners and starts again, and later taps
            // append. Example: when editing a 4-corner polygon, taps A, B and C leave the 3-corner
            // path A, B, C.
            if (path.length() > 0 && center == null) {
                path = new JSONArray();
            }
            center = point;
            path.put(new JSONArray(Arrays.asList(point.latitude, point.longitude)));
        } else {
            center = point;
        }
        drawShape();
    }

    private void drawShape() {
        if (map == null) {
            return;
        }
        // Every redraw starts from a blank map and draws the current shape again; polygon corners
        // get markers only, with no outline between them.
        map.clear();
        if ("polygon".equals(type)) {
            for (int i = 0; i < path.length(); i++) {
                JSONArray corner = path.optJSONArray(i);
                map.addMarker(new MarkerOptions().position(new LatLng(corner.optDouble(0), corner.optDouble(1))));
            }
        } else if (center != null) {
            map.addMarker(new MarkerOptions().position(center));
            // CircleOptions takes metres. The radius is read from the field at this moment, so
            // changing the field redraws nothing until the next tap.
            map.addCircle(new CircleOptions().center(center).radius(radius()));
        }
    }

    private long radius() {
        try {
            // Blank or non-numeric text, and values beyond the long range, give 0, which step 2
            // treats as missing; "250 " trims to 250.
            return Long.parseLong(radiusField.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Checks the step shown; then goes to the next step, or saves when editing or on the last step. */
    private void onNext() {
        int problem = 0;
        if (step == 1 && nameField.getText().toString().trim().isEmpty()) {
            problem = R.string.geofence_name_required;
        } else if (step == 2 && ("polygon".equals(type) ? path.length() < 3 : center == null || radius() <= 0)) {
            problem = R.string.geofence_zone_required;
        } else if (step == 3 && typeGroup.getCheckedRadioButtonId() == -1) {
            problem = R.string.geofence_type_required;
        }
        if (problem != 0) {
            Toast.makeText(requireContext(), problem, Toast.LENGTH_LONG).show();
        } else if (editing || step == 3) {
            save();
        } else {
            step++;
            showStep();
        }
    }

    private void save() {
        Bundle args = requireArguments();
        JSONObject body = new JSONObject();
        try {
            body.put("Nombre", nameField.getText().toString().trim()).put("Type", type).put("MetaData", type);
            for (int i = 0; i < GEO_TYPES.length; i++) {
                if (typeGroup.getCheckedRadioButtonId() == GEO_TYPE_BUTTONS[i]) {
                    body.put("GeoType", GEO_TYPES[i]);
                }
            }
            if ("polygon".equals(type)) {
                // The path is sent as a string holding its JSON text, not as a nested array.
                body.put("Path", path.toString());
            } else {
                body.put("Latitud", center.latitude).put("Longitud", center.longitude).put("Radio", radius());
            }
            // With CUENTA_ID present, no Imei or Enabled field is sent; otherwise ENABLED defaults
            // to 1.
            if (args.containsKey("CUENTA_ID")) {
                body.put("CuentaId", args.getInt("CUENTA_ID"));
            } else {
                body.put("Imei", args.getString("IMEI")).put("Enabled", args.getInt("ENABLED", 1));
            }
        } catch (Exception e) {
            // If the body cannot be built, nothing is sent and the loading view never appears.
            return;
        }
        requireView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        String url = NetworkUtils.getBaseUrl()
                + "/rest/smarttrackgeofense/" + (editing ? args.getString("ID") : "") + UrlParams.buildQuery(true);
        String token = RenvaTroApplication.getSession().getToken();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                if (getView() == null) {
                    return;
                }
                requireView().findViewById(R.id.loading).setVisibility(View.GONE);
                Toast.makeText(requireContext(), success ? (editing ? R.string.edit_geofence_ok : R.string.create_geofence_ok)
                        : (editing ? R.string.edit_geofence_error : R.string.create_geofence_error), Toast.LENGTH_LONG).show();
                // On failure the form stays open with its values, so pressing the button again
                // retries.
                if (success) {
                    getParentFragmentManager().popBackStack();
                }
            }
        };
        if (editing) {
            new HttpPutRequest(url, "application/json", body.toString(), token, callback).execute();
        } else {
            new HttpPostRequest(url, "application/json", body.toString(), token, callback).execute();
        }
    }
}
