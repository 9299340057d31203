/*
 * Shows an account's weekly schedule and its alternative schedule as two ScheduleView panels, each
 * rebuilt from a server response. Every call in this file starts loadSchedules with the main type,
 * from onViewCreated, the retry button and pull-to-refresh, and a successful main callback chains
 * a second call for the alternative type, so the two requests run one after the other.
 * parseSchedules turns each response into a Schedule list: main rows deserialize directly, while
 * alternative rows arrive as ScheduleRow and are wrapped one by one. Each panel's container has
 * its previous view removed before the new one is added.
 */
package app.schedules;

import json.JsonParser;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.reflect.TypeToken;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.Schedule;
import com.renvatro.android.smartpanicsNG.domain.awcc.ScheduleRow;

import rest.RestRequest;
import rest.ResponseCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.account3.AccountFragment;

import app.device.UrlParams;

import views.ScheduleView;

public class AccountSchedulesFragment extends Fragment {
    /** loadSchedules picks the main endpoint for this type and the alternative one for any other. */
    private final int mainScheduleType = 0;
    private final int alternativeScheduleType = 1;
    String accountId;
    /**
     * Recreated on every showSchedules call, so it always refers to the latest weekly panel only.
     */
    ScheduleView scheduleView;
    ScheduleView alternativeScheduleView;
    /**
     * Each container holds one ScheduleView after a successful load, since its old children are
     * removed first.
     */
    private RelativeLayout scheduleLayout;
    private RelativeLayout alternativeScheduleLayout;

    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout retryLayout;
    private AppCompatButton retryButton;
    private RelativeLayout loadingLayout;
    private static final String LOG_TAG = "b";

    private void onCloseClick(View v) {
        getParentFragmentManager().popBackStack();
    }

    /**
     * Removes the previous panel and adds a new ScheduleView over the list at content size, so
     * each load shows only the newest list; both the container and the new view are invalidated to
     * request a redraw.
     */
    private void showSchedules(List<Schedule> schedules) {
        scheduleLayout.removeAllViews();
        scheduleView = new ScheduleView(getContext(), schedules);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        scheduleView.setLayoutParams(params);
        scheduleLayout.addView(scheduleView);
        scheduleLayout.invalidate();
        scheduleView.invalidate();
    }

    /**
     * Same steps as showSchedules, aimed at the alternative container and field.
     */
    private void showAlternativeSchedules(List<Schedule> schedules) {
        alternativeScheduleLayout.removeAllViews();
        alternativeScheduleView = new ScheduleView(getContext(), schedules);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        alternativeScheduleView.setLayoutParams(params);
        alternativeScheduleLayout.addView(alternativeScheduleView);
        alternativeScheduleLayout.invalidate();
        alternativeScheduleView.invalidate();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null)
            accountId = getArguments().getString(AccountFragment.KEY_ACCOUNT_ID);

        ((TextView) view.findViewById(R.id.labelAccount)).setText(getArguments().getString(AccountFragment.KEY_ACCOUNT_NAME));
        ((TextView) view.findViewById(R.id.text_title)).setText(getArguments().getString(AccountFragment.KEY_TITLE));

        ((ImageView) view.findViewById(R.id.btnCerrar)).setOnClickListener(view1 -> onCloseClick(view1));

        scheduleLayout = view.findViewById(R.id.layout_horario);
        alternativeScheduleLayout = view.findViewById(R.id.layout_horario_alternativo);
        swipeRefresh = view.findViewById(R.id.swipeContainer);
        retryLayout = view.findViewById(R.id.layoutReintentar);
        retryButton = view.findViewById(R.id.buttonReintentar);

        // Retry and refresh both restart from the main type, which in turn reloads the alternative
        // one on success.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadSchedules(mainScheduleType);
            }
        });

        loadingLayout = view.findViewById(R.id.loading);
        loadingLayout.setVisibility(View.GONE);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadSchedules(mainScheduleType);
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.darkGrayRenvaTro,
                R.color.grayRenvaTro,
                R.color.darkGrayRenvaTro,
                R.color.black);

        // The first load runs as soon as the views are wired; its callback triggers the
        // alternative load.
        loadSchedules(mainScheduleType);
        ((TextView)view.findViewById(R.id.textview_weekly)).setTextColor(Color.parseColor(getString(R.string.text_color)));
        ((TextView)view.findViewById(R.id.textview_alternatives)).setTextColor(Color.parseColor(getString(R.string.text_color)));
    }

    static RelativeLayout getLoadingLayout(AccountSchedulesFragment fragment) {
        return fragment.loadingLayout;
    }

    static SwipeRefreshLayout getSwipeRefresh(AccountSchedulesFragment fragment) {
        return fragment.swipeRefresh;
    }

    /**
     * Sends a request with the session token to /Rest/Cuenta/{accountId}/{type}; for account 7 and
     * the main type the path is /Rest/Cuenta/7/Horario?page=1&start=0&limit=25, so at most 25 rows
     * are requested per type.
     */
    public void loadSchedules(int scheduleType) {
        retryLayout.setVisibility(View.GONE);
        // Posted like in the users screen, so the spinner can show even when this runs before
        // layout.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                getSwipeRefresh(AccountSchedulesFragment.this).setRefreshing(true);
            }
        });

        // Endpoint name: Horario for the main type, HorarioAlternativo for any other value.
        String type = scheduleType == mainScheduleType ? "Horario" : "HorarioAlternativo";
        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());

        String url = RenvaTroApplication.getServerConfig().getHost() + ":" + port + "/Rest/Cuenta/" + accountId + "/" + type + "?page=1&start=0&limit=25";
        url += UrlParams.buildQuery(false);
        String token = RenvaTroApplication.getSettings().getToken();
        RestRequest restRequest = new RestRequest(url, token, new ResponseCallback() {
            @Override
            public void onResponse(boolean succeed, String response) {
                // Responses that arrive when getActivity() returns null are dropped before any view is
                // touched.
                if (getActivity() == null) return;
                if (getLoadingLayout(AccountSchedulesFragment.this) != null) {
                    getLoadingLayout(AccountSchedulesFragment.this).setVisibility(View.GONE);
                }

                if (succeed) {
                    // The spinner stops here, then the chained alternative call posts
                    // setRefreshing(true) again, so it stays busy until the second response
                    // arrives.
                    getSwipeRefresh(AccountSchedulesFragment.this).setRefreshing(false);
                    // parseSchedules catches its own exceptions, so a parse failure on the main
                    // response still lets the alternative request go out.
                    parseSchedules(response, scheduleType);
                    // the alternative schedules are requested once the weekly ones have arrived
                    if (scheduleType == mainScheduleType) {
                        loadSchedules(alternativeScheduleType);
                    }
                } else {
                    // When the main request fails the alternative one is never sent, so both
                    // panels keep their earlier content.
                    Toast.makeText(getContext(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
                    getSwipeRefresh(AccountSchedulesFragment.this).setRefreshing(false);
                }
            }
        });
        restRequest.execute();
    }

    /**
     * Main responses are read as an array of Schedule; alternative ones as an array of
     * ScheduleRow, each wrapped with new Schedule(row). Any exception from parsing or from
     * building the panel ends in the same connection-error toast that a network failure shows.
     */
    void parseSchedules(String response, int type) {
        List<Schedule> s;
        try {
            if (type == mainScheduleType) {
                // The anonymous TypeToken subclass captures ArrayList<Schedule> as a Type at
                // runtime, which a plain class literal cannot carry, so the parser knows the
                // element type.
                Type mainListType = new TypeToken<ArrayList<Schedule>>() {
                }.getType();
                JsonParser parser = new JsonParser();
                s = parser.fromJson(response, mainListType);
                showSchedules(s);
            } else {
                Type altListType = new TypeToken<ArrayList<ScheduleRow>>() {
                }.getType();
                JsonParser parser = new JsonParser();
                List<ScheduleRow> sr = parser.fromJson(response, altListType);
                s = new ArrayList<>();
                for (ScheduleRow row : sr) {
                    s.add(new Schedule(row));
                }
                showAlternativeSchedules(s);
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");
        View view = inflater.inflate(R.layout.fragment_account_schedules, container, false);
        return view;
    }
}
