/*
 * Shows one account's event history in a paged list. It offers quick filters (emergency or
 * non-emergency, last 20, last 100, current month, date range) and a long-press advanced filter
 * screen. Each filter change stores the shared filter fields and calls resetList, which empties
 * the list and calls loadEvents. loadEvents builds a search URL from those fields and currentPage,
 * and its callback hands the JSON to onEventsResponse, which drops non-web-client rows, inserts
 * day headers and fills the EventAdapter. Tapping an event swaps the list for its observations,
 * and filters, paging counters and loaded rows are carried across recreation through the
 * saved-state bundle.
 */
package account.events;

import json.JsonParser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account3.AccountFragment;
import app.device.UrlParams;
import app.observations.ObservationParser;
import app.observations.ObservationsAdapter;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.AccountObservation;
import com.renvatro.android.smartpanicsNG.domain.awcc.EventsPage;
import com.renvatro.android.smartpanicsNG.domain.model.EventItem;
import com.renvatro.android.smartpanicsNG.features.taccount.events.FiltroEventosCuentaActivity;

import rest.RestRequest;
import rest.ResponseCallback;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;

import datepicker.DatePickerListener;
import datepicker.DateTimePicker;

public class AccountEventsFragment extends Fragment {

    private static final String TAG = "p";

    /**
     * Bundle keys for the loaded rows and paging counters, written in onSaveInstanceState and read
     * back in onViewCreated.
     */
    private static final String REST_RESPONSE = "REST_RESPONSE";
    private static final String CURRENT_PAGE = "CURRENT_PAGE";
    private static final String TOTAL_ITEMS = "TOTAL_ITEMS";
    private static final String DOWNLOADED_ITEMS = "DOWNLOADED_ITEMS";

    /**
     * Keys for the filter fields. They are used in the saved-state bundle and also as extras read
     * from the advanced filter result, whose two date extras use separate keys.
     */
    private static final String FILTER_LIMIT = "FILTER_LIMIT";
    private static final String FILTER_NAME = "FILTER_NAME";
    private static final String FILTER_TYPE = "FILTER_TYPE";
    private static final String FILTER_ALERT = "FILTER_ALERT";
    private static final String DATE_FROM = "DATE_FROM";
    private static final String DATE_TO = "DATE_TO";

    /**
     * Request code that onActivityResult checks before reading the advanced filter extras.
     */
    private static final int REQUEST_ADVANCED_FILTER = 1;

    /**
     * Rows shown by the list: events plus the day header items that onEventsResponse inserts. The
     * current EventAdapter is built over this list, so it is replaced whenever a new adapter is
     * set.
     */
    private ArrayList<EventItem> events = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout loadingLayout;
    private TextView noEventsLabel;
    private RelativeLayout retryLayout;
    private AppCompatButton retryButton;
    String accountId;
    /**
     * Raw JSON of the last successful response, or the serialized page restored from saved state.
     * An empty value makes onViewCreated request events instead of rebuilding the list.
     */
    private String cachedResponse = "";
    private ListView eventsList;
    int currentPage = 1;
    /**
     * Argument key; when true the fragment starts without the default last-20 limit.
     */
    public static String HISTORIC_REPORT_FLAG = "REPORTE_HISTORICO";
    /**
     * Total reported by the server for the current filter; paging stops once downloadedItems
     * reaches it.
     */
    long totalItems = 0;
    /**
     * Counts raw rows received, before non-web-client rows are dropped and headers added, so it
     * can be compared with totalItems.
     */
    long downloadedItems = 0;
    int pageSize = 30;
    /**
     * True while a request is in flight; the scroll listener checks it so a page is not asked for
     * twice.
     */
    boolean loading = false;
    /**
     * Fixed number of events to fetch in one page, or -1 for normal paging by pageSize. Paging on
     * scroll only happens at -1.
     */
    int filterLimit = -1;
    String filterType = "";
    /**
     * 1 asks for emergency events only, 0 for non-emergency only, -1 for no alert filter.
     */
    int filterAlert = -1;
    /**
     * Epoch milliseconds; -1 means unset. The date filter is sent only when both dateFrom and
     * dateTo are set.
     */
    long dateFrom = -1;
    long dateTo = -1;
    String filterName = "";
    boolean historicReport = false;
    private LinearLayout emergencyFilterLayout;
    private LinearLayout filterListLayout;
    private ImageView emergencyIcon;
    private ImageView noEmergencyIcon;
    private ImageView filterIcon;
    private ImageView closeFilterIcon;
    /**
     * Emergency and non-emergency toggles are exclusive: turning one on turns the other's flag and
     * icon off.
     */
    private Boolean emergencyActive = false;
    private Boolean noEmergencyActive = false;
    private AppCompatRadioButton radio20Events;
    private AppCompatRadioButton radio100Events;
    private AppCompatRadioButton radioCurrentMonth;
    private AppCompatRadioButton radioDateRange;
    /**
     * Radio whose filter was last applied; onCloseFilterClick re-checks it so the panel shows the
     * active option again.
     */
    private AppCompatRadioButton selectedRadio;
    private LinearLayout dateRangeLayout;
    private TextView dateFromView;
    private TextView dateToView;
    private CardView acceptDateRangeCard;
    private Date startDate;
    private Date endDate;
    /**
     * Tells dateListener whether the picked date is the range start (false) or end (true).
     */
    private boolean selectingEndDate = false;
    private RelativeLayout eventsLayout;
    private LinearLayout observationsLayout;
    private RecyclerView observationsList;
    private TextView observationsEmptyView;

    /**
     * Receives dates from both range pickers and keeps startDate before endDate by moving the
     * other bound when needed.
     */
    private DatePickerListener dateListener = new DatePickerListener() {
        @Override
        public void onCancel() {

        }

        @Override
        public void onDateTimeSet(Date date) {
            // Start picked. If it is earlier than the current end, the end is moved to one day
            // after the new start, for example a start on the 3rd with an end on the 20th gives an
            // end on the 4th. The end text is then cleared, so the accept card stays hidden until
            // an end is picked again.
            if (!selectingEndDate) {
                startDate = date;
                dateFrom = date.getTime();
                if (startDate.before(endDate)) {
                    Calendar newEndDate = Calendar.getInstance();
                    newEndDate.setTime(startDate);
                    newEndDate.add(Calendar.DATE, 1);
                    endDate = newEndDate.getTime();
                }
                dateFromView.setText(formatDate(startDate.getTime()));
                dateToView.setText("");

                if (dateToView.getText().toString().isEmpty()) {
                    acceptDateRangeCard.setVisibility(View.GONE);
                }
            } else {
                // End picked. If it falls before the start, the start becomes one day earlier than
                // the new end, and dateFrom is updated with it. The accept card appears only when
                // a start has been shown.
                endDate = date;
                dateTo = date.getTime();
                if (endDate.before(startDate) ) {
                    Calendar newStartDate = Calendar.getInstance();
                    newStartDate.setTime(endDate);
                    newStartDate.add(Calendar.DATE, -1);
                    startDate = newStartDate.getTime();
                    dateFrom = startDate.getTime();
                }
                dateToView.setText(formatDate(endDate.getTime()));


                if (!dateFromView.getText().toString().isEmpty()) {
                    acceptDateRangeCard.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Restarts paging from page 1 with an empty list. A new adapter is set first so old rows
     * vanish while the request runs; downloadedItems is set again when page 1 arrives.
     */
    private void resetList() {
        currentPage = 1;
        totalItems = 0;
        events = new ArrayList<>();
        eventsList.setAdapter(new EventAdapter(getActivity(), events, historicReport));
        loadEvents();
    }

    /**
     * Single entry point for the quick filters: stores every filter field, then reloads from page
     * 1.
     */
    private void applyFilter(int filterLimit, String filterType, int filterAlert, long dateFrom, long dateTo, String filterName) {
        this.filterLimit = filterLimit;
        this.filterType = filterType;
        this.filterAlert = filterAlert;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.filterName = filterName;
        resetList();
    }

    /**
     * Formats in the device's default time zone as day/month/year and 24-hour time; a new
     * formatter is built on each call.
     */
    private String formatDate(long timestamp) {
        DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);

        return format.format(c.getTime());
    }

    /**
     * Compares month and year with the present moment, both in the default time zone; loadEvents
     * uses it to decide whether a monthly table name is added.
     */
    private Boolean isInCurrentMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int mouthOfTheDate = c.get(Calendar.MONTH);
        int yearOfTheDate = c.get(Calendar.YEAR);

        c = Calendar.getInstance();
        int currentMonth = c.get(Calendar.MONTH);
        int currentYear = c.get(Calendar.YEAR);

        return mouthOfTheDate == currentMonth && yearOfTheDate == currentYear;
    }

    /**
     * Run through swipeRefresh.post in loadEvents, so the spinner is set from the view's message
     * queue.
     */
    private void startRefreshing() {
        swipeRefresh.setRefreshing(true);
    }

    /**
     * Backs out one level at a time: observations panel to the event list, then the parent's back
     * stack, then the parent's account info panel.
     */
    private void onCloseClicked(View view) {
        if (observationsLayout.isShown()) {
            // Restores the list and hides the empty text, so the next observations panel starts in
            // its default state.
            observationsLayout.setVisibility(View.GONE);
            eventsLayout.setVisibility(View.VISIBLE);
            observationsList.setVisibility(View.VISIBLE);
            observationsEmptyView.setVisibility(View.GONE);
        } else if (getParentFragment().getChildFragmentManager().getBackStackEntryCount() > 0) {
            getParentFragmentManager().popBackStack();
        } else {
            // With nothing to pop, the parent view swaps the data container for the account info
            // layout.
            getParentFragment().getView().findViewById(R.id.flDataAccount).setVisibility(View.GONE);
            getParentFragment().getView().findViewById(R.id.llInfoAccount).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the emergency-only filter. Turning it on sends filterAlert 1 and clears the
     * non-emergency toggle; turning it off sends -1. Other filter fields are kept as they are.
     */
    private void onEmergencyClick(View view) {
        if (eventsList.getAdapter() != null) {
            if (eventsList.getAdapter().getCount() >= 0) {
                if (emergencyActive) {
                    emergencyIcon.setImageResource(R.drawable.ic_emergencia_off);
                    applyFilter(filterLimit, filterType, -1, dateFrom, dateTo, filterName);
                } else {
                    emergencyIcon.setImageResource(R.drawable.ic_emergencia_on);
                    noEmergencyIcon.setImageResource(R.drawable.ic_no_emergencia_off);
                    noEmergencyActive = false;
                    applyFilter(filterLimit, filterType, 1, dateFrom, dateTo, filterName);
                }
                // Flipped after applyFilter, so the branch above reads the state from before the
                // tap.
                emergencyActive = !emergencyActive;
            }
        }
    }

    /**
     * Mirror of onEmergencyClick: turning on sends filterAlert 0 and clears the emergency toggle;
     * turning off sends -1.
     */
    private void onNoEmergencyClick(View view) {
        if (eventsList.getAdapter() != null) {
            if (eventsList.getAdapter().getCount() >= 0) {
                if (noEmergencyActive) {
                    noEmergencyIcon.setImageResource(R.drawable.ic_no_emergencia_off);
                    applyFilter(filterLimit, filterType, -1, dateFrom, dateTo, filterName);
                } else {
                    noEmergencyIcon.setImageResource(R.drawable.ic_no_emergencia_on);
                    emergencyIcon.setImageResource(R.drawable.ic_emergencia_off);
                    emergencyActive = false;
                    applyFilter(filterLimit, filterType, 0, dateFrom, dateTo, filterName);
                }
                noEmergencyActive = !noEmergencyActive;
            }
        }
    }

    /**
     * Swaps the emergency toggle bar for the list of limit and date options.
     */
    private void onFilterClick(View view) {
        if (eventsList.getAdapter() != null) {
            if (eventsList.getAdapter().getCount() >= 0) {
                emergencyFilterLayout.setVisibility(View.GONE);
                filterListLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void onCloseFilterClick(View view) {
        filterListLayout.setVisibility(View.GONE);
        emergencyFilterLayout.setVisibility(View.VISIBLE);
        // If selectedRadio is not already checked, checking it fires its listener, which applies
        // that radio's filter again.
        selectedRadio.setChecked(true);
    }

    /**
     * Last 20 events: one request with limit 20 and the dates cleared to -1, so scrolling does not
     * page further.
     */
    private void on20EventsChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            selectedRadio = radio20Events;
            applyFilter(20, filterType, filterAlert, -1, -1, filterName);
            filterListLayout.setVisibility(View.GONE);
            emergencyFilterLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as the 20-event option with a limit of 100.
     */
    private void on100EventsChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            selectedRadio = radio100Events;

            applyFilter(100, filterType, filterAlert, -1, -1, filterName);
            filterListLayout.setVisibility(View.GONE);
            emergencyFilterLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From the first day of this month at 00:00:00 to now, with no limit so results page on
     * scroll. Milliseconds of the start are left as the current time's.
     */
    private void onCurrentMonthChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            selectedRadio = radioCurrentMonth;
            Calendar c = Calendar.getInstance();
            long dateTo = c.getTimeInMillis();
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            long dateFrom = c.getTimeInMillis();
            applyFilter(-1, filterType, filterAlert, dateFrom, dateTo, filterName);
            filterListLayout.setVisibility(View.GONE);
            emergencyFilterLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checking presets the pickers to the last month (a month ago until now) and shows the range
     * panel; the filter is applied only through onAcceptDateRange. Unchecking clears both texts
     * and hides the accept card.
     */
    private void onDateRangeChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            endDate = new Date();
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, -1);
            startDate = c.getTime();

            dateRangeLayout.setVisibility(View.VISIBLE);
        } else {
            dateRangeLayout.setVisibility(View.GONE);
            dateFromView.setText("");
            dateToView.setText("");
            acceptDateRangeCard.setVisibility(View.GONE);
        }
    }
    private void onDateFromClick(View view) {
        // dateListener reads this flag to know which bound is being picked. Because it was just
        // cleared, the picker opens on startDate.
        selectingEndDate = false;
        DateTimePicker.DatePickerBuilder builder = new DateTimePicker.DatePickerBuilder(getActivity().getSupportFragmentManager())
                .setListener(dateListener)
                .setInitialDate(selectingEndDate ? endDate : startDate);

        builder.setMaxDate(new Date());
        builder.build().show();
    }

    private void onDateToClick(View view) {
        // Set before the dialog opens so dateListener treats the pick as the end bound. The picker
        // opens on endDate.
        selectingEndDate = true;
        DateTimePicker.DatePickerBuilder builder = new DateTimePicker.DatePickerBuilder(getActivity().getSupportFragmentManager())
                .setListener(dateListener)
                .setInitialDate(selectingEndDate ? endDate : startDate);
        builder.setMinDate(startDate);

        // The end date can be chosen up to the last day of the start date's month
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        builder.setMaxDate(c.getTime());
        builder.build().show();
    }

    /**
     * Applies the picked range with no limit, so results page on scroll, and records this radio as
     * the active one.
     */
    private void onAcceptDateRange(View view) {
        selectedRadio = radioDateRange;
        applyFilter(-1, filterType, filterAlert, startDate.getTime(), endDate.getTime(), filterName);
        filterListLayout.setVisibility(View.GONE);
        emergencyFilterLayout.setVisibility(View.VISIBLE);
    }

    /**
     * position indexes events directly, so it counts the day header rows as well. The observations
     * JSON of the tapped row is parsed into the list, or the empty text is shown when it has none.
     */
    private void onEventItemClick(AdapterView<?> parent, View view, int position, long id) {
        String jsonObservaciones = events.get(position).getcObservaciones();
        List<AccountObservation> accountObservations = ObservationParser.parse(jsonObservaciones);
        if(accountObservations.isEmpty()){
            observationsList.setVisibility(View.GONE);
            observationsEmptyView.setVisibility(View.VISIBLE);
        } else {
            ObservationsAdapter observationsAdapter = new ObservationsAdapter(accountObservations);
            observationsList.setAdapter(observationsAdapter);
        }

        // The events panel is hidden until onCloseClicked brings it back.
        eventsLayout.setVisibility(View.GONE);
        observationsLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Saves the rows currently held, headers included, as a serialized EventsPage together with
     * the paging counters and every filter field, so onViewCreated can rebuild the list without a
     * request.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        EventsPage eventsPage = new EventsPage();
        eventsPage.setRows(events);
        eventsPage.setTotal(totalItems);

        outState.putString(REST_RESPONSE, new JsonParser().toJson(eventsPage));
        outState.putInt(CURRENT_PAGE, currentPage);
        outState.putLong(TOTAL_ITEMS, totalItems);
        outState.putLong(DOWNLOADED_ITEMS, downloadedItems);

        outState.putInt(FILTER_LIMIT, filterLimit);
        outState.putString(FILTER_NAME, filterName);
        outState.putString(FILTER_TYPE, filterType);
        outState.putInt(FILTER_ALERT, filterAlert);
        outState.putLong(DATE_FROM, dateFrom);
        outState.putLong(DATE_TO, dateTo);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            accountId = getArguments().getString(AccountFragment.KEY_ACCOUNT_ID);
            // The flag is read only when present, so historicReport keeps false otherwise.
            if (getArguments().containsKey(HISTORIC_REPORT_FLAG)) {
                historicReport = getArguments().getBoolean(HISTORIC_REPORT_FLAG);
            }
        }

        TextView accountLabel = view.findViewById(R.id.labelAccount);
        String accountName = getArguments().getString(AccountFragment.KEY_ACCOUNT_NAME);
        accountLabel.setText(accountName);

        ImageView closeButton = view.findViewById(R.id.btnCerrar);
        closeButton.setOnClickListener(v -> onCloseClicked(v));

        emergencyFilterLayout = view.findViewById(R.id.llFiltroEmergencia);
        filterListLayout = view.findViewById(R.id.llFiltroLista);
        emergencyIcon = view.findViewById(R.id.ivEmergencia);
        noEmergencyIcon = view.findViewById(R.id.ivNoEmergencia);
        filterIcon = view.findViewById(R.id.ivFiltro);
        closeFilterIcon = view.findViewById(R.id.ivCerrarFiltro);

        radio20Events = view.findViewById(R.id.rb20eventos);
        selectedRadio = view.findViewById(R.id.rb20eventos);
        radio100Events = view.findViewById(R.id.rb100eventos);
        radioCurrentMonth = view.findViewById(R.id.rbMesCurso);
        radioDateRange = view.findViewById(R.id.rbEntreFechas);
        dateRangeLayout = view.findViewById(R.id.llEntreFechas);
        dateFromView = view.findViewById(R.id.date_from);
        dateToView = view.findViewById(R.id.date_to);
        acceptDateRangeCard = view.findViewById(R.id.cvAceptarEntreFechas);
        eventsLayout = view.findViewById(R.id.rlEventos);
        observationsLayout = view.findViewById(R.id.llObservaciones);
        observationsList = view.findViewById(R.id.rv_observaciones_evento);
        observationsEmptyView = view.findViewById(R.id.observaciones_is_empty);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        observationsList.setLayoutManager(layoutManager);

        emergencyIcon.setOnClickListener(v -> onEmergencyClick(v));
        noEmergencyIcon.setOnClickListener(v -> onNoEmergencyClick(v));
        filterIcon.setOnClickListener(v -> onFilterClick(v));
        // A long press opens the advanced filter screen; its result arrives in onActivityResult.
        filterIcon.setOnLongClickListener(v -> { startActivityForResult(new Intent(getActivity(), FiltroEventosCuentaActivity.class), REQUEST_ADVANCED_FILTER); return true; });
        closeFilterIcon.setOnClickListener(v -> onCloseFilterClick(v));
        radio20Events.setOnCheckedChangeListener((buttonView, isChecked) -> on20EventsChecked(buttonView, isChecked));
        radio100Events.setOnCheckedChangeListener((buttonView, isChecked) -> on100EventsChecked(buttonView, isChecked));
        radioCurrentMonth.setOnCheckedChangeListener((buttonView, isChecked) -> onCurrentMonthChecked(buttonView, isChecked));
        radioDateRange.setOnCheckedChangeListener((buttonView, isChecked) -> onDateRangeChecked(buttonView, isChecked));
        dateFromView.setOnClickListener(view1 -> onDateFromClick(view1));
        dateToView.setOnClickListener(view1 -> onDateToClick(view1));
        acceptDateRangeCard.setOnClickListener(view1 -> onAcceptDateRange(view1));

        noEventsLabel = view.findViewById(R.id.labelNoEvents);
        swipeRefresh = view.findViewById(R.id.swipeContainer);
        retryLayout = view.findViewById(R.id.layoutReintentarEventos);
        retryButton = view.findViewById(R.id.buttonReintentarEventos);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadEvents();
            }
        });

        eventsList = view.findViewById(R.id.listEventos);
        eventsList.setDividerHeight(0);
        eventsList.setOnItemClickListener((adapterView, view1, i, l) -> onEventItemClick(adapterView,view1,i,l));

        // Default view is the last 20 events unless a historic report was asked for. Saved state
        // read below overrides this default.
        if (!historicReport) {
            filterLimit = 20;
            filterName = getString(R.string.last_20_events);
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(REST_RESPONSE)) {
                cachedResponse = savedInstanceState.getString(REST_RESPONSE);
            }
            if (savedInstanceState.containsKey(CURRENT_PAGE)) {
                currentPage = savedInstanceState.getInt(CURRENT_PAGE);
            }
            if (savedInstanceState.containsKey(TOTAL_ITEMS)) {
                totalItems = savedInstanceState.getLong(TOTAL_ITEMS);
            }
            if (savedInstanceState.containsKey(DOWNLOADED_ITEMS)) {
                downloadedItems = savedInstanceState.getLong(DOWNLOADED_ITEMS);
            }

            if (savedInstanceState.containsKey(FILTER_LIMIT)) {
                filterLimit = savedInstanceState.getInt(FILTER_LIMIT);
            }
            if (savedInstanceState.containsKey(FILTER_NAME)) {
                filterName = savedInstanceState.getString(FILTER_NAME);
            }
            if (savedInstanceState.containsKey(FILTER_TYPE)) {
                filterType = savedInstanceState.getString(FILTER_TYPE);
            }
            if (savedInstanceState.containsKey(FILTER_ALERT)) {
                filterAlert = savedInstanceState.getInt(FILTER_ALERT);
            }
            if (savedInstanceState.containsKey(DATE_FROM)) {
                dateFrom = savedInstanceState.getLong(DATE_FROM);
            }
            if (savedInstanceState.containsKey(DATE_TO)) {
                dateTo = savedInstanceState.getLong(DATE_TO);
            }
        }

        // With no filter chosen, the label falls back to the generic filters text.
        if (filterName.equals("")) {
            filterName = getString(R.string.filters);
        }

        loadingLayout = view.findViewById(R.id.loading);
        loadingLayout.setVisibility(View.GONE);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts from page 1 with the current filters.
                resetList();
            }
        });
        swipeRefresh.setColorSchemeResources(
                R.color.darkGrayRenvaTro, R.color.grayRenvaTro, R.color.darkGrayRenvaTro, R.color.black);


        // Empty cache means nothing was loaded or saved yet, so a request is made.
        if (cachedResponse.equals("")) {
            loadEvents();
        } else {
            // With saved state, the list is rebuilt from the serialized page. Without it, the
            // field still holds an earlier response of this instance, so the events already in
            // memory are shown again.
            if (savedInstanceState != null) {
                EventsPage eventsPage = new JsonParser().fromJson(cachedResponse, EventsPage.class);
                // The adapter holds events itself, so rows of later pages added to it reach events.
                events = new ArrayList<>(eventsPage.getRows());
                EventAdapter adapter = new EventAdapter(getActivity(), events, historicReport);
                eventsList.setAdapter(adapter);
                // Checks the server total, not the row count, because headers and web-client
                // filtering change the list size.
                if (eventsPage.getTotal() == 0) {
                    noEventsLabel.setVisibility(View.VISIBLE);
                }
            } else {
                EventAdapter adapter = new EventAdapter(getActivity(), events, historicReport);
                eventsList.setAdapter(adapter);
            }
        }

        eventsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible and the list is not empty. A new page is
                // asked for only in unlimited mode, with no request in flight and rows still
                // missing. With a total of 75 and pageSize 30, pages 1, 2 and 3 are asked for,
                // then downloadedItems is 75 and paging stops.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount > 0) {
                    if (filterLimit == -1) {
                        if (!loading) {
                            if (downloadedItems < totalItems) {
                                currentPage++;
                                loadEvents();
                            }
                        }
                    }
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADVANCED_FILTER && resultCode == Activity.RESULT_OK) {
            filterLimit = data.getExtras().getInt(FILTER_LIMIT);
            filterType = data.getExtras().getString(FILTER_TYPE);
            filterAlert = data.getExtras().getInt(FILTER_ALERT);
            dateFrom = data.getExtras().getLong("FILTER_DATE_FROM");
            dateTo = data.getExtras().getLong("FILTER_DATE_TO");
            filterName = data.getExtras().getString(FILTER_NAME);
            resetList();
        }
    }

    /**
     * Builds and sends one search request for currentPage using the shared filter fields. Results
     * go to onEventsResponse, and failures go to a toast and either a page rollback or the retry
     * layout.
     */
    public void loadEvents() {
        noEventsLabel.setVisibility(View.GONE);
        loading = true;
        retryLayout.setVisibility(View.GONE);

        swipeRefresh.post(() -> startRefreshing());

        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        String host = RenvaTroApplication.getServerConfig().getAddress();
        String url = "";
        String urlFilters = "";
        // Normal paging: the page number changes and start stays 0, with pageSize rows per page.
        String pageUrl = "&page=" + currentPage + "&start=0&limit=" + pageSize;

        if (filterLimit != -1) {
            // A fixed limit always asks for page 1 with that many rows.
            pageUrl = "&page=1&start=0&limit=" + filterLimit;
        }
        if (dateFrom != -1 && dateTo != -1) {
            // The end is sent with its time and URL-encoded, because the formatted value holds a
            // space and colons. The start is sent as a date only.
            String dateToString = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US).format(dateTo);
            dateToString = Uri.encode(dateToString);
            String dateFromString = new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(dateFrom);
            urlFilters += "&FechaDesde=" + dateFromString + "&FechaHasta=" + dateToString;
            // Events outside the current month are read from the monthly table (yyyyMM)
            if (!isInCurrentMonth(new Date(dateFrom))) {
                // Splitting MM-dd-yyyy on dashes gives month, day, year, so index 2 then 0 yields
                // year then month. A start formatted as 05-14-YYYY adds table=p_recepcionYYYY05.
                urlFilters += "&table=p_recepcion" + dateFromString.split("-")[2] + dateFromString.split("-")[0];
            }
        }
        if (filterAlert != -1) {
            urlFilters += "&Alertas=" + filterAlert;
        }
        if (!filterType.equals("")) {
            urlFilters += "&Tipos=" + filterType;
        }
        // The base URL joins host, port and the ReporteHistorico path with the account id. It adds
        // the filters and paging, a JSON sort by rec_tfechahora, and the extra query from
        // UrlParams.buildQuery(false).
        url = host + ":" + port + "/Rest/Search/ReporteHistorico?Origenes=&Cuentas=" + accountId + urlFilters + "&OrdenarFecha=ASC" + pageUrl + "&sort=" + Uri.encode("[{\"property\":\"rec_tfechahora\",\"direction\":\"DESC\"}]") + UrlParams.buildQuery(false);
        final String token = RenvaTroApplication.getSession().getToken();
        Log.i("EventoFiltroURL", "URL -> " + url);
        final RestRequest request = new RestRequest(url, token, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                // Nothing is touched once the fragment is detached from its activity, since the
                // views and toast need it.
                if (getActivity() == null)
                    return;

                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                if (success) {
                    // Kept so an empty cache no longer triggers a reload when the view is
                    // recreated.
                    cachedResponse = response;
                    onEventsResponse(response);
                } else {
                    Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
                    swipeRefresh.setRefreshing(false);
                    // A failed later page is asked for again by the next scroll; a failed first
                    // page leaves nothing to scroll, so the retry layout is shown.
                    if (currentPage > 1) {
                        currentPage--;
                    } else {
                        retryLayout.setVisibility(View.VISIBLE);
                    }
                }
                // Cleared on both success and failure so the scroll listener can ask again.
                loading = false;
            }
        });

        request.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        return inflater.inflate(R.layout.account_events_fragments, parent, false);
    }

    /**
     * Parses one page and merges it into the list. Page 1 replaces events and builds a new
     * adapter; later pages are added to the current adapter. Any parse or cast failure stops the
     * spinner and rolls back the page number.
     */
    void onEventsResponse(String result) {
        try {
            EventsPage eventsPage = new JsonParser().fromJson(result, EventsPage.class);
            // Each response refreshes the total, so paging follows the count for the latest
            // request.
            totalItems = eventsPage.getTotal();
            if (currentPage == 1) {
                events = new ArrayList<>(eventsPage.getRows());
                // Counted before rows are removed or headers added, to match the server's total.
                downloadedItems = events.size();
                // Days still waiting for a header; each day is removed once its header is
                // inserted.
                Set<Date> existingDays = new HashSet<>();
                for (EventItem event : events) {
                    existingDays.add(event.getDay());
                }
                // Keep only web client events and insert a day header before the first event of each day
                ListIterator<EventItem> iterator = events.listIterator();
                while (iterator.hasNext()) {
                    EventItem current = iterator.next();
                    if (current.getWebCliente() == 1) {
                        if (existingDays.contains(current.getDay())) {
                            // previous() steps back over current so the header is inserted before
                            // it. The next call to next() returns current again, and its day is no
                            // longer in the set, so it is not given a second header.
                            iterator.previous();
                            iterator.add(new EventItem(current.getFechaHora().getTime(), true));
                            existingDays.remove(current.getDay());
                        }
                    } else {
                        // Rows whose web client flag is not 1 are dropped. A day made only of such
                        // rows gets no header, because headers are inserted only at kept rows.
                        iterator.remove();
                    }
                }
                EventAdapter adapter = new EventAdapter(getActivity(), events, historicReport);
                eventsList.setAdapter(adapter);
                if (eventsPage.getTotal() == 0) {
                    noEventsLabel.setVisibility(View.VISIBLE);
                }
            } else {
                // The adapter set for page 1 is reused; adding to it extends events, which it
                // holds.
                EventAdapter adapter = (EventAdapter) eventsList.getAdapter();
                Set<Date> existingDays = new HashSet<>();
                for (EventItem event : events) {
                    existingDays.add(event.getDay());
                }
                List<EventItem> newEvents = new ArrayList<>(eventsPage.getRows());
                // Raw rows of this page, counted before filtering, like page 1.
                downloadedItems += newEvents.size();
                Set<Date> newDays = new HashSet<>();
                for (EventItem event : newEvents) {
                    // Days already present in the list keep their existing header, so a day that
                    // spans two pages gets only one.
                    if (!existingDays.contains(event.getDay())) {
                        newDays.add(event.getDay());
                    }
                }
                // Day headers are only added for days not already shown
                ListIterator<EventItem> iterator = newEvents.listIterator();
                while (iterator.hasNext()) {
                    EventItem current = iterator.next();
                    if (current.getWebCliente() == 1) {
                        if (newDays.contains(current.getDay())) {
                            iterator.previous();
                            iterator.add(new EventItem(current.getFechaHora().getTime(), true));
                            newDays.remove(current.getDay());
                        }
                    } else {
                        iterator.remove();
                    }
                }
                // Rows are appended in order, headers included, after the insertion pass above has
                // finished.
                for (EventItem event : newEvents) {
                    adapter.add(event);
                    adapter.notifyDataSetChanged();
                }
            }
            swipeRefresh.setRefreshing(false);
        } catch (Exception e) {
            e.printStackTrace();
            swipeRefresh.setRefreshing(false);
            // Takes back the page increment made by the scroll listener, so the next scroll asks
            // for the same page again. Page 1 had no increment.
            if (currentPage > 1) {
                currentPage--;
            }
        }
    }
}
