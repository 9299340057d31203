/*
 * Shows a group member's positions as map markers and reloads them from the server whenever the
 * filter changes. The radio group switches between last position (limit 1) and a history filter
 * chosen in FiltroUbicacionActivity, and the result comes back through onActivityResult. The
 * positions list feeds updateMap from two paths, the server reply and the async map callback, so
 * markers appear whichever of the two finishes last. A reload counter drops replies that are no
 * longer current. The parent's ParentScrollListener lets the map keep drags to itself and learns
 * when there is no position to show.
 */
package pg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.tgroup.location.FiltroUbicacionActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.device.NetworkUtils;
import app.device.UrlParams;
import json.JsonParser;
import ng.ParentScrollListener;
import rest.ResponseCallback;
import rest.RestRequest;

/**
 * A member's location history on a map: by default its last position; "history" asks
 * FiltroUbicacionActivity for a filter (count and time window). The expand icon docks the map over
 * the member panel, showing the filter bar and the date of the last position.
 */
public class LocationFragment extends Fragment {

    /**
     * Marks results from FiltroUbicacionActivity in onActivityResult.
     */
    private static final int REQUEST_FILTER = 1;

    private ParentScrollListener scrollListener;
    private GoogleMap map;
    /**
     * Each entry is {LatLng, Date}, kept in server order, which is newest first.
     */
    private final List<Object[]> positions = new ArrayList<>();
    private String imei = "";
    /**
     * 1 means last-position mode; the radio logic and onActivityResult both test for it.
     */
    private int limit = 1;
    /**
     * -1 means no bound. The date window is sent only when both bounds are set.
     */
    private long dateFrom = -1, dateTo = -1;
    /**
     * Stays null until a filter is applied or onViewCreated fills in the default, so a recreated
     * view keeps the filter last chosen.
     */
    private String filterName;
    private boolean docked;
    /** Replies of earlier reloads that arrive late are dropped. */
    private int reloads;

    public void setScrollListener(ParentScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The member's IMEI comes from the arguments; without it, imei stays "" and the server
        // filter matches that empty value.
        if (getArguments() != null) {
            imei = getArguments().getString("IMEI", "");
        }
        if (filterName == null) {
            filterName = getString(R.string.last_location_android);
        }
        ((TextView) view.findViewById(R.id.tvFiltro)).setText(filterName);
        ((RadioGroup) view.findViewById(R.id.rgFiltro)).setOnCheckedChangeListener((group, checkedId) -> {
            // Choosing history opens the filter screen, and the reload happens only once a filter
            // comes back.
            if (checkedId == R.id.rbHistorial) {
                startActivityForResult(new Intent(requireContext(), FiltroUbicacionActivity.class), REQUEST_FILTER);
            } else if (checkedId == R.id.rbUltimaPos && limit != 1) {
                applyFilter(1, -1, -1, getString(R.string.last_location_android));
                reloadData();
            }
        });
        view.findViewById(R.id.fra_mov_lay_bar_filter).setOnClickListener(v ->
                startActivityForResult(new Intent(requireContext(), FiltroUbicacionActivity.class), REQUEST_FILTER));
        view.findViewById(R.id.iconExpand).setOnClickListener(v -> {
            setDocked(true);
            animateLayout();
        });
        // Tells the parent to stop intercepting on touch down and to resume on up or cancel, so
        // that dragging the map doesn't scroll the panel.
        view.findViewById(R.id.flMapa).setOnTouchListener((v, event) -> {
            if (scrollListener != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    scrollListener.disallowParentTouch();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    scrollListener.allowParentTouch();
                }
            }
            // Returning false lets the map still receive and handle the touch.
            return false;
        });
        // Reuses the map fragment already attached after a recreation, so that a second one is not
        // stacked on top.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.flMapaPosiciones);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.flMapaPosiciones, mapFragment).commit();
        }
        // The map arrives later; calling updateMap then draws any positions that loaded before it.
        mapFragment.getMapAsync(googleMap -> {
            map = googleMap;
            updateMap();
        });
        reloadData();
    }

    /** The filter for the next reload: how many positions, and the time window (-1: none). */
    public void applyFilter(int limit, long from, long to, String name) {
        this.limit = limit;
        this.dateFrom = from;
        this.dateTo = to;
        this.filterName = name;
        if (getView() != null) {
            ((TextView) requireView().findViewById(R.id.tvFiltro)).setText(name);
        }
    }

    /** Asks the server for the member's positions under the current filter, newest first. */
    public void reloadData() {
        // DateFormat.format accepts the millisecond longs directly. The window is added only when
        // both bounds are set, so a single bound is ignored.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Asks for up to limit rows, sorted by gps_tfechahora in descending order, so row 0 is the
        // newest. JSONObject.quote escapes the IMEI inside the JSON filter, and Uri.encode makes
        // the JSON safe in the query.
        String url = NetworkUtils.getBaseUrl()
                + "/rest/search/smarttrackposicion?page=1&start=0&limit=" + limit
                + "&filter=" + Uri.encode("[{\"property\":\"Imei\",\"value\":" + JSONObject.quote(imei) + "}]")
                + "&sort=" + Uri.encode("[{\"property\":\"gps_tfechahora\",\"direction\":\"DESC\"}]")
                + (dateFrom != -1 && dateTo != -1 ? "&FechaDesde=" + Uri.encode(format.format(dateFrom)) + "&FechaHasta=" + Uri.encode(format.format(dateTo)) : "")
                + UrlParams.buildQuery(false);
        // Each call takes the next number. For example, if reload 1 and then reload 2 are started
        // and the reply to 1 comes last, 1 != 2 and that reply is dropped.
        int reload = ++reloads;
        new RestRequest(url, RenvaTroApplication.getSession().getToken(), new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                // A reply is also dropped once the view is gone, because showPositions needs the
                // view and a context.
                if (getView() != null && reload == reloads) {
                    showPositions(success, response);
                }
            }
        }).execute();
    }

    private void showPositions(boolean success, String response) {
        // Clearing first means a failed load shows an empty map rather than the old markers.
        positions.clear();
        try {
            if (!success) {
                // A failed request goes to the same catch as a bad reply, so both show the
                // connection toast.
                throw new IllegalStateException(response);
            }
            SimpleDateFormat format = new SimpleDateFormat(JsonParser.DATE_FORMAT, Locale.US);
            JSONArray rows = new JSONObject(response).getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                positions.add(new Object[]{new LatLng(row.getDouble("gps_rLatitud"), row.getDouble("gps_rLongitud")),
                        format.parse(row.getString("gps_tfechahora"))});
            }
        } catch (Exception e) {
            Toast.makeText(requireContext(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
        }
        // With nothing to show, the parent is asked to hide its position info, and the empty-state
        // text becomes visible.
        if (positions.isEmpty() && scrollListener != null) {
            scrollListener.hidePositionInfo();
        }
        requireView().findViewById(R.id.tvSinPosiciones).setVisibility(positions.isEmpty() ? View.VISIBLE : View.GONE);
        updateMap();
    }

    /** One marker per position; the camera goes to the newest, whose date the last-date card shows. */
    public void updateMap() {
        // Returns early when the map isn't ready yet or the view is gone. The map callback in
        // onViewCreated repeats the call later.
        if (map == null || getView() == null) {
            return;
        }
        // Removes the earlier markers so that only the current positions stay.
        map.clear();
        for (Object[] position : positions) {
            // Each marker carries its position's Date as its tag.
            map.addMarker(new MarkerOptions().position((LatLng) position[0])).setTag(position[1]);
        }
        if (!positions.isEmpty()) {
            // Index 0 is the newest because of the descending sort. The camera centres on it at
            // zoom 15, and the card shows its date to the minute.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom((LatLng) positions.get(0)[0], 15));
            ((TextView) requireView().findViewById(R.id.tvLastDate)).setText(getString(R.string.date_time_position) + ": "
                    + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format((Date) positions.get(0)[1]));
        }
    }

    /** Docked: the map takes the member panel's place; undocked: it sits inside the panel. */
    public void setDocked(boolean docked) {
        // Only records the state; animateLayout applies it.
        this.docked = docked;
    }

    /** Lays the screen out for the docked state. */
    public void animateLayout() {
        View view = getView();
        if (view == null) {
            return;
        }
        // Animates the layout changes made below it, during this frame, between the old and new
        // sizes.
        TransitionManager.beginDelayedTransition((ViewGroup) view);
        View mapView = view.findViewById(R.id.flMapa);
        ViewGroup.LayoutParams params = mapView.getLayoutParams();
        // Both heights come from resources, so the docked size is changed there.
        params.height = getResources().getDimensionPixelSize(docked ? R.dimen.location_map_docked : R.dimen.location_map);
        mapView.setLayoutParams(params);
        // When undocked, only the map height is reset here, and the other views keep their current
        // visibility.
        if (docked) {
            view.findViewById(R.id.iconExpand).setVisibility(View.GONE);
            view.findViewById(R.id.cvLastDate).setVisibility(View.VISIBLE);
            view.findViewById(R.id.fra_mov_lay_bar_filter).setVisibility(View.VISIBLE);
            // These views belong to the host activity, not to this fragment. Each one is hidden
            // only when it is found, so a host without some of them doesn't fail.
            for (int id : new int[]{R.id.llContenido, R.id.llTelefonoMiembro, R.id.ivGroup}) {
                View panelView = requireActivity().findViewById(id);
                if (panelView != null) {
                    panelView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A missing extra falls back to last-position defaults: limit 1 and no date window.
        if (requestCode == REQUEST_FILTER && resultCode == Activity.RESULT_OK && data != null) {
            applyFilter(data.getIntExtra("FILTER_LIMIT", 1), data.getLongExtra("FILTER_DATE_FROM", -1),
                    data.getLongExtra("FILTER_DATE_TO", -1), data.getStringExtra("FILTER_NAME"));
            reloadData();
        } else if (requestCode == REQUEST_FILTER && limit == 1) {
            ((RadioGroup) requireView().findViewById(R.id.rgFiltro)).check(R.id.rbUltimaPos);
        }
    }
}
