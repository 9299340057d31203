/*
 * Shows a scrollable, day-grouped list of events for one account, fetched page by page from a REST
 * search endpoint and filtered by emergency flag, count limit or date range. Filter handlers store
 * their criteria in fields through applyFilters, which calls loadFirstPage, which calls
 * fetchEvents; fetchEvents builds the query URL from those fields, and its callback passes the
 * JSON to handleResponse, which inserts day header items and fills the list adapter. Scrolling to
 * the end asks for the next page while downloadedItems is below totalItems and no count limit is
 * set. The loaded rows and the filter fields go into the instance state and are read back in
 * onViewCreated, so a recreated view shows the same list without a new request.
 */
package events;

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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.EventsPage;
import com.renvatro.android.smartpanicsNG.domain.model.EventItem;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import datepicker.DatePickerListener;
import datepicker.DateTimePicker;

import ve.HostFragment;

import json.JsonParser;

import rest.ResponseCallback;
import rest.RestRequest;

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

import util.Utils;
import app.device.UrlParams;

public class EventsFragment extends Fragment{

    private static final String TAG = "n";

    private ImageView emergencyIcon, noEmergencyIcon, filterIcon, closeFilterIcon, groupImage, adminImage, btnClose;
    private TextView labelName, labelPhone, labelNoEvents,tvTitleEvent, tvDateFrom, tvDateTo;
    private ListView eventsList;
    private RelativeLayout loadingLayout, retryLayout;
    private AppCompatButton retryButton;
    private LinearLayout emergencyFilterLayout, listFilterLayout, dateRangeLayout,dataLayout;

    private SwipeRefreshLayout swipeContainer;

    private AppCompatRadioButton selectedRadio, rb20Events, rb100Events, rbCurrentMonth, rbDateRange;

    private CardView dateRangeCard;

    /**
     * Toggle states of the two emergency icons; at most one is true, because turning one on sets
     * the other to false.
     */
    private Boolean emergencyOn = false, noEmergencyOn = false;

    /**
     * Argument keys read in onViewCreated: display name, phone, an int admin flag where 1 means
     * admin, and the image URL given to Picasso.
     */
    public static String KEY_USER_NAME = "NOMBRE_USUARIO";
    public static String KEY_USER_PHONE = "TELEFONO_USUARIO";
    public static String KEY_ADMIN_USER = "ADMIN_USUARIO";
    public static String KEY_URL = "URL";

    /**
     * Backing list of the current adapter, holding both event rows and the day header items
     * inserted by handleResponse.
     */
    private ArrayList<EventItem> events = new ArrayList<>();
    /**
     * Last successful raw response, or restored JSON; while it is empty, onViewCreated starts a
     * fetch instead of reusing rows.
     */
    private String restResponse = "";
    /**
     * Paging state: currentPage is sent as the page parameter, totalItems comes from the server,
     * and downloadedItems counts only event rows (headers are added after the count is taken), so
     * the two can be compared directly.
     */
    int currentPage = 1;
    long totalItems = 0;
    long downloadedItems = 0;
    int pageSize = 30;
    /**
     * True from the start of fetchEvents until its callback finishes, so the scroll listener does
     * not send a second request for the same page.
     */
    boolean loading = false;
    String userId,accountId,recIUsuario;
    /**
     * -1 means no count cap; 20 or 100 forces a single page of that size and turns scroll paging
     * off.
     */
    int filterLimit = -1;
    String filterType = "";
    /**
     * 1 asks for emergencies only, 0 for non-emergencies only, and -1 sends no Alertas parameter.
     */
    int filterAlert = -1;
    /**
     * -1 in either field makes fetchEvents fall back to its default date window.
     */
    long dateFromMillis = -1;
    long dateToMillis = -1;
    String filterName = "";

    /**
     * Tells the shared date picker listener which end was being picked: false for the start date,
     * true for the end date.
     */
    private boolean dateRangeMode = false;
    private Date dateFrom, dateTo;

    /**
     * Builds the fragment with only the account id in its arguments; since ID_USUARIO is absent,
     * such an instance hides the data header and shows the title, and its close button takes the
     * parent-view path in onCloseClicked.
     */
    public static EventsFragment newInstance(String accountId) {
        EventsFragment eventsFragment = new EventsFragment();
        Bundle args = new Bundle();
        args.putString("ID_CUENTA", accountId);
        eventsFragment.setArguments(args);
        return eventsFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current rows, header items included, as a JSON page together with the total,
        // so onViewCreated can rebuild the list without a request. Because this key is always
        // written, a restore never refetches, even when the list was empty; a total of 0 then
        // shows the no-events label instead.
        EventsPage eventsPage = new EventsPage();
        eventsPage.setRows(events);
        eventsPage.setTotal(totalItems);
        outState.putString("REST_RESPONSE", new JsonParser().toJson(eventsPage));
        outState.putInt("CURRENT_PAGE", currentPage);
        outState.putLong("TOTAL_ITEMS", totalItems);
        outState.putLong("DOWNLOADED_ITEMS", downloadedItems);
        outState.putInt("FILTER_LIMIT", filterLimit);
        outState.putString("FILTER_NAME", filterName);
        outState.putString("FILTER_TYPE", filterType);
        outState.putInt("FILTER_ALERT", filterAlert);
        outState.putLong("DATE_FROM", dateFromMillis);
        outState.putLong("DATE_TO", dateToMillis);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        View rootView = inflater.inflate(R.layout.fragment_events, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dataLayout = view.findViewById(R.id.llDatos);
        tvTitleEvent = view.findViewById(R.id.tvTitleEvent);
        // Without ID_USUARIO the fragment runs embedded, with the data header hidden and the title
        // shown; onCloseClicked later tells the two modes apart by whether the title is shown.
        if(getArguments() != null) {
            if (getArguments().containsKey("ID_USUARIO")) {
                userId = getArguments().getString("ID_USUARIO");
            }else{
                dataLayout.setVisibility(View.GONE);
                tvTitleEvent.setVisibility(View.VISIBLE);
            }
            if (getArguments().containsKey("ID_CUENTA")) {
                accountId = getArguments().getString("ID_CUENTA");
            }
            if(getArguments().containsKey("REC_IUSUARIO")){
                recIUsuario = getArguments().getString("REC_IUSUARIO");
            }
        }

        emergencyIcon = view.findViewById(R.id.ivEmergencia);
        noEmergencyIcon = view.findViewById(R.id.ivNoEmergencia);
        filterIcon = view.findViewById(R.id.ivFiltro);
        emergencyFilterLayout = view.findViewById(R.id.llFiltroEmergencia);
        listFilterLayout = view.findViewById(R.id.llFiltroLista);
        closeFilterIcon = view.findViewById(R.id.ivCerrarFiltro);
        // The 20-events radio is the starting selection; onFilterCloseClicked checks this field
        // again when the filter panel closes.
        selectedRadio = view.findViewById(R.id.rb20eventos);
        rb20Events = view.findViewById(R.id.rb20eventos);
        rb100Events = view.findViewById(R.id.rb100eventos);
        rbCurrentMonth = view.findViewById(R.id.rbMesCurso);
        rbDateRange = view.findViewById(R.id.rbEntreFechas);
        dateRangeLayout = view.findViewById(R.id.llEntreFechas);
        tvDateFrom = view.findViewById(R.id.date_from);
        tvDateTo = view.findViewById(R.id.date_to);
        dateRangeCard = view.findViewById(R.id.cvAceptarEntreFechas);

        labelName = view.findViewById(R.id.labelName);
        labelPhone = view.findViewById(R.id.labelPhone);

        groupImage = view.findViewById(R.id.ivGroup);
        adminImage = view.findViewById(R.id.ivAdmin);

        btnClose = view.findViewById(R.id.btnCerrar);

        labelName.setText(getArguments().getString(KEY_USER_NAME));
        labelPhone.setText(getArguments().getString(KEY_USER_PHONE));

        // Bundle.getInt returns 0 for a missing key, so anything except an explicit 1 gets the
        // plain user icon.
        if (!(getArguments().getInt(KEY_ADMIN_USER) == 1)) {
            adminImage.setImageResource(R.drawable.ic_usuario_30);
        }

        // Both Picasso caches are bypassed, so the image is downloaded again on every view
        // creation; on failure the placeholder depends on the admin flag.
        Picasso.with(requireContext()).load(getArguments().getString(KEY_URL)).error(
                getErrorImageRes()).networkPolicy(NetworkPolicy.NO_CACHE)
                .memoryPolicy(MemoryPolicy.NO_CACHE).into(groupImage);

        btnClose.setOnClickListener(this::onCloseClicked);

        emergencyIcon.setOnClickListener(this::onEmergencyClicked);

        noEmergencyIcon.setOnClickListener(this::onNoEmergencyClicked);

        filterIcon.setOnClickListener(this::onFilterClicked);

        closeFilterIcon.setOnClickListener(this::onFilterCloseClicked);

        rb20Events.setOnCheckedChangeListener(this::onRb20Checked);
        rb100Events.setOnCheckedChangeListener(this::onRb100Checked);
        rbCurrentMonth.setOnCheckedChangeListener(this::onCurrentMonthChecked);
        rbDateRange.setOnCheckedChangeListener(this::onDateRangeChecked);

        tvDateFrom.setOnClickListener(this::onDateFromClicked);
        tvDateTo.setOnClickListener(this::onDateToClicked);
        dateRangeCard.setOnClickListener(this::onRangeAcceptClicked);

        labelNoEvents = view.findViewById(R.id.labelNoEvents);
        retryLayout = view.findViewById(R.id.layoutReintentarEventos);

        retryButton = view.findViewById(R.id.buttonReintentarEventos);
        // Retry starts over with the current page and filter fields, without resetting them.
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fetchEvents();
            }
        });

        eventsList = view.findViewById(R.id.listEventos);
        eventsList.setDividerHeight(0);

        eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

            }
        });

        // Each value is read back only if present, so any missing key keeps its field default (-1,
        // 0, 1 or empty).
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("REST_RESPONSE")) {
                restResponse = savedInstanceState.getString("REST_RESPONSE");
            }
            if (savedInstanceState.containsKey("CURRENT_PAGE")) {
                currentPage = savedInstanceState.getInt("CURRENT_PAGE");
            }

            if (savedInstanceState.containsKey("TOTAL_ITEMS")) {
                totalItems = savedInstanceState.getLong("TOTAL_ITEMS");
            }
            if (savedInstanceState.containsKey("DOWNLOADED_ITEMS")) {
                downloadedItems = savedInstanceState.getLong("DOWNLOADED_ITEMS");
            }
            if (savedInstanceState.containsKey("FILTER_LIMIT")) {
                filterLimit = savedInstanceState.getInt("FILTER_LIMIT");
            }
            if (savedInstanceState.containsKey("FILTER_NAME")) {
                filterName = savedInstanceState.getString("FILTER_NAME");
            }
            if (savedInstanceState.containsKey("FILTER_TYPE")) {
                filterType = savedInstanceState.getString("FILTER_TYPE");
            }
            if (savedInstanceState.containsKey("FILTER_ALERT")) {
                filterAlert = savedInstanceState.getInt("FILTER_ALERT");
            }
            if (savedInstanceState.containsKey("DATE_FROM")) {
                dateFromMillis = savedInstanceState.getLong("DATE_FROM");
            }
            if (savedInstanceState.containsKey("DATE_TO")) {
                dateToMillis = savedInstanceState.getLong("DATE_TO");
            }
        }

        // An empty filter name is replaced by the localized default label, covering both a first
        // start and a restored empty value.
        if (filterName.equals("")) {
            filterName = getString(R.string.filters);
        }
        // Hidden at start; progress is shown by the swipe spinner that fetchEvents starts.
        loadingLayout = view.findViewById(R.id.loading);
        loadingLayout.setVisibility(View.GONE);

        swipeContainer = view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirstPage();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.darkGrayRenvaTro,
                R.color.grayRenvaTro, R.color.darkGrayRenvaTro,
                R.color.black);

        // Three cases: nothing loaded yet triggers a fetch; a saved state rebuilds rows from the
        // JSON; a non-empty response with no saved state (the view recreated while the fragment
        // lived on) reattaches the rows still in events.
        if (restResponse.equals("")) {
            fetchEvents();
        } else {
            if(savedInstanceState != null) {
                EventsPage eventsPage = new JsonParser().fromJson(restResponse, EventsPage.class);
                // The adapter holds events itself, so rows of later pages added to it reach events.
                events = new ArrayList<>(eventsPage.getRows());
                eventsList.setAdapter(new EventsAdapter(getActivity(), events));
                eventsList.setVisibility(View.VISIBLE);
                if (eventsPage.getTotal() == 0) {
                    labelNoEvents.setVisibility(View.VISIBLE);
                }
            }else{
                eventsList.setAdapter(new EventsAdapter(getActivity(), events));
            }
        }

        eventsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible. For example, with a total of 75 and a page
                // size of 30, pages 2 and 3 are requested as the end is reached (downloaded 30,
                // 60, 75), and then the test downloadedItems < totalItems stops further requests.
                if (((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount > 0)) {
                    if (!loading && downloadedItems < totalItems && filterLimit == -1) {
                        currentPage++;
                        fetchEvents();
                    }
                }
            }
        });
    }

    /**
     * In embedded mode the parent HostFragment's views are swapped, hiding flMoviles and showing
     * cvConfView; otherwise this fragment is popped off the parent's back stack.
     */
    private void onCloseClicked(View view){
        if(tvTitleEvent.isShown()) {
            Fragment fragment = (HostFragment) getParentFragment();
            View view_movil = fragment.getView().findViewById(R.id.flMoviles);
            view_movil.setVisibility(View.GONE);
            View view_conf = fragment.getView().findViewById(R.id.cvConfView);
            view_conf.setVisibility(View.VISIBLE);
        }else getParentFragmentManager().popBackStack();
    }

    /**
     * Shared by both date pickers; dateRangeMode, set just before each dialog opens, decides which
     * end the chosen date replaces.
     */
    private DatePickerListener datePickerListener = new DatePickerListener() {
        @Override
        public void onCancel() {
        }

        @Override
        public void onDateTimeSet(Date date) {
            // When the start moves past the end, the end is pushed to one day after the new start,
            // e.g. end 10 Mar and chosen start 12 Mar give end 13 Mar; only the Date changes here,
            // and onRangeAcceptClicked reads that Date.
            if (!dateRangeMode) {
                dateFrom = date;
                dateFromMillis = date.getTime();
                if (dateTo.before(dateFrom)) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dateFrom);
                    calendar.add(Calendar.DATE, 1);
                    dateTo = calendar.getTime();
                }
                tvDateFrom.setText(formatMillis(dateFrom.getTime()));
                // The accept card appears only once both text fields hold a date, so an early
                // return leaves it hidden.
                if (tvDateTo.getText().toString().isEmpty()) {
                    return;
                }
            } else {
                // When the end is set before the start, the start is pulled back to one day before
                // the new end, and its millis are kept in step.
                dateTo = date;
                dateToMillis = date.getTime();
                if (dateTo.before(dateFrom)) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dateTo);
                    calendar.add(Calendar.DATE, -1);
                    dateFrom = calendar.getTime();
                    dateFromMillis = dateFrom.getTime();
                }
                tvDateTo.setText(formatMillis(dateTo.getTime()));
                if (tvDateFrom.getText().toString().isEmpty()) {
                    return;
                }
            }
            // Both ends are filled, so the user may now confirm the range.
            dateRangeCard.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Does nothing until the list has an adapter. Turning emergencies on clears the non-emergency
     * toggle and asks for alert 1; turning it off asks for -1, and the flag is flipped only after
     * the filter is applied.
     */
    private void onEmergencyClicked(View view) {
        if(eventsList.getAdapter() != null && eventsList.getAdapter().getCount() >= 0) {
            if (!emergencyOn) {
                emergencyIcon.setImageResource(R.drawable.ic_emergencia_on);
                noEmergencyIcon.setImageResource(R.drawable.ic_no_emergencia_off);
                noEmergencyOn = false;
                applyFilters(filterLimit, filterType, 1, dateFromMillis, dateToMillis, filterName);
            } else {
                emergencyIcon.setImageResource(R.drawable.ic_emergencia_off);
                applyFilters(filterLimit, filterType, -1, dateFromMillis, dateToMillis, filterName);
            }
            emergencyOn = !emergencyOn;
        }
    }

    /**
     * Mirror of onEmergencyClicked: turning it on clears the emergency toggle and asks for alert
     * 0; turning it off removes the alert filter with -1.
     */
    private void onNoEmergencyClicked(View view) {
        if(eventsList.getAdapter() != null && eventsList.getAdapter().getCount() >= 0) {
            if (!noEmergencyOn) {
                noEmergencyIcon.setImageResource(R.drawable.ic_no_emergencia_on);
                emergencyIcon.setImageResource(R.drawable.ic_emergencia_off);
                emergencyOn = false;
                applyFilters(filterLimit, filterType, 0, dateFromMillis, dateToMillis, filterName);
            } else {
                noEmergencyIcon.setImageResource(R.drawable.ic_no_emergencia_off);
                applyFilters(filterLimit, filterType, -1, dateFromMillis, dateToMillis, filterName);
            }
            noEmergencyOn = !noEmergencyOn;
        }
    }

    /**
     * Swaps the emergency icons row for the list filter panel; no request is made until an option
     * is chosen.
     */
    private void onFilterClicked(View view) {
        if(eventsList.getAdapter() != null && eventsList.getAdapter().getCount() >= 0) {
            emergencyFilterLayout.setVisibility(View.GONE);
            listFilterLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-checking the last applied radio undoes an unconfirmed choice such as an unaccepted date
     * range; if that radio is not checked at that moment, its listener fires and applies its
     * filter again, which reloads the list.
     */
    private void onFilterCloseClicked(View view) {
        listFilterLayout.setVisibility(View.GONE);
        emergencyFilterLayout.setVisibility(View.VISIBLE);
        selectedRadio.setChecked(true);
    }

    /**
     * Caps the result at 20 and resets both dates to -1, so the query uses the default date
     * window; the limit also turns scroll paging off.
     */
    private void onRb20Checked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            selectedRadio = rb20Events;
            applyFilters(20, filterType, filterAlert, -1, -1, filterName);
            listFilterLayout.setVisibility(View.GONE);
            emergencyFilterLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as the 20-events option but with a cap of 100.
     */
    private void onRb100Checked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            selectedRadio = rb100Events;
            applyFilters(100, filterType, filterAlert, -1, -1, filterName);
            listFilterLayout.setVisibility(View.GONE);
            emergencyFilterLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Range from the first day of the current month at 00:00:00 until now, with no count cap, so
     * paging by scroll works again; milliseconds are not cleared, so the start keeps those of the
     * current time.
     */
    private void onCurrentMonthChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            selectedRadio = rbCurrentMonth;
            Calendar calendar = Calendar.getInstance();
            dateToMillis = calendar.getTimeInMillis();
            calendar.set(Calendar.DATE, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            dateFromMillis = calendar.getTimeInMillis();
            applyFilters(-1, filterType, filterAlert, dateFromMillis, dateToMillis, filterName);
            listFilterLayout.setVisibility(View.GONE);
            emergencyFilterLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Seeds the picker bounds with a one-month range ending now, but applies nothing; unchecking
     * clears both fields and hides the accept card, so a later check starts empty.
     */
    private void onDateRangeChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            dateTo = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -1);
            dateFrom = calendar.getTime();
            dateRangeLayout.setVisibility(View.VISIBLE);
        } else {
            dateRangeLayout.setVisibility(View.GONE);
            tvDateFrom.setText("");
            tvDateTo.setText("");
            dateRangeCard.setVisibility(View.GONE);
        }
    }

    /**
     * The mode is set before the builder runs, so the initial date always resolves to dateFrom
     * here; the start cannot be picked after the current end.
     */
    private void onDateFromClicked(View view) {
        dateRangeMode = false;
        DateTimePicker.DatePickerBuilder builder =
                new DateTimePicker.DatePickerBuilder(getActivity().getSupportFragmentManager())
                        .setListener(datePickerListener)
                        .setInitialDate(dateRangeMode ? dateTo : dateFrom);
        builder.setMaxDate(dateTo);
        DateTimePicker dialog = builder.build();
        dialog.show();
    }

    /**
     * The end is bounded below by the current start and above by the current moment.
     */
    private void onDateToClicked(View view) {
        dateRangeMode = true;
        DateTimePicker.DatePickerBuilder builder =
                new DateTimePicker.DatePickerBuilder(getActivity().getSupportFragmentManager())
                        .setListener(datePickerListener)
                        .setInitialDate(dateRangeMode ? dateTo : dateFrom);
        builder.setMinDate(dateFrom);
        builder.setMaxDate(new Date());
        DateTimePicker dialog = builder.build();
        dialog.show();
    }

    /**
     * Records this radio as the applied one, so closing the panel later keeps the date range
     * instead of going back.
     */
    private void onRangeAcceptClicked(View view) {
        selectedRadio = rbDateRange;
        applyFilters(-1, filterType, filterAlert, dateFrom.getTime(), dateTo.getTime(), filterName);
        listFilterLayout.setVisibility(View.GONE);
        emergencyFilterLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A fresh empty list and adapter remove the old rows at once, before the reply arrives;
     * downloadedItems is reset later, when handleResponse handles page 1.
     */
    private void loadFirstPage() {
        currentPage = 1;
        totalItems = 0;
        events = new ArrayList<>();
        eventsList.setAdapter(new EventsAdapter(getActivity(), events));
        fetchEvents();
    }

    /**
     * Placeholder for a failed image load: ic_usuario_47 when the admin flag is 1, ic_usuario_64
     * otherwise.
     */
    private int getErrorImageRes() {
        return getArguments().getInt(KEY_ADMIN_USER) == 1 ? R.drawable.ic_usuario_47 : R.drawable.ic_usuario_64;
    }

    void handleResponse(String response) {
        try {
            EventsPage eventsPage = new JsonParser().fromJson(response, EventsPage.class);
            totalItems = eventsPage.getTotal();

            // Page 1 replaces the whole list; later pages are added to the existing adapter.
            if (currentPage == 1) {
                events = new ArrayList<>(eventsPage.getRows());
                downloadedItems = events.size();

                // Insert a day header before the first event of each day
                Set<Date> days = new HashSet<>();
                for (EventItem eventItem : events) {
                    days.add(eventItem.getDay());
                }
                // At the first event of each day the cursor steps back so the header is inserted
                // before it, and the day is then removed from the set. For rows A(Mon), B(Mon),
                // C(Sun) this gives H(Mon), A, B, H(Sun), C; after each insert, next() returns the
                // same event again, which is now skipped because its day is gone.
                ListIterator<EventItem> iterator = events.listIterator();
                while (iterator.hasNext()) {
                    EventItem eventItem = iterator.next();
                    if (!days.contains(eventItem.getDay())) {
                        continue;
                    }

                    iterator.previous();
                    iterator.add(new EventItem(eventItem.getFechaHora().getTime(), true));
                    days.remove(eventItem.getDay());
                }

                eventsList.setAdapter(new EventsAdapter(getActivity(), events));
                // The label depends on the server total, not on the list size, so an empty page
                // with a non-zero total does not show it.
                if (eventsPage.getTotal() == 0) {
                    labelNoEvents.setVisibility(View.VISIBLE);
                }

            } else {
                EventsAdapter eventosAdapter = (EventsAdapter) eventsList.getAdapter();
                // Days already in the list get no new header, so a day that runs over a page
                // boundary keeps a single header.
                Set<Date> daysOriginal = new HashSet<>();
                for (EventItem eventItem : events) {
                    daysOriginal.add(eventItem.getDay());
                }

                List<EventItem> moreEvents = new ArrayList<>(eventsPage.getRows());
                downloadedItems += moreEvents.size();

                // Only days not already shown get a header
                Set<Date> daysNew = new HashSet<>();
                for (EventItem eventItem : moreEvents) {
                    if (!daysOriginal.contains(eventItem.getDay())) {
                        daysNew.add(eventItem.getDay());
                    }
                }
                ListIterator<EventItem> iterator = moreEvents.listIterator();
                while (iterator.hasNext()) {
                    EventItem eventItem = iterator.next();
                    if (!daysNew.contains(eventItem.getDay())) {
                        continue;
                    }

                    iterator.previous();
                    iterator.add(new EventItem(eventItem.getFechaHora().getTime(), true));
                    daysNew.remove(eventItem.getDay());
                }

                // Rows are added one at a time through the adapter, with a refresh after each add.
                for (EventItem eventItem : moreEvents) {
                    eventosAdapter.add(eventItem);
                    eventosAdapter.notifyDataSetChanged();
                }
            }
            // Stops the spinner that fetchEvents started, on success and, through the catch, on
            // any parse or processing error.
            swipeContainer.setRefreshing(false);
        } catch (Exception e) {
            e.printStackTrace();
            swipeContainer.setRefreshing(false);
            // Steps a later page back so the next scroll to the end asks for the same page again.
            if (currentPage > 1) {
                currentPage--;
            }
        }
    }

    public void fetchEvents() {
        // Resets the visible state and marks a request as in flight before the URL is built.
        labelNoEvents.setVisibility(View.GONE);
        loading = true;
        retryLayout.setVisibility(View.GONE);

        // Start the swipe refresh
        swipeContainer.post(new Runnable() {
            @Override
            public void run() {
                swipeContainer.setRefreshing(true);
            }
        });

        String port = String.valueOf(RenvaTroApplication.getConfig().getPort());
        final String host = RenvaTroApplication.getConfig().getServerUrl();

        // For example, page 2 gives "&page=2&start=0&limit=30"; with a count cap of 20, page 1
        // with a limit of 20 is always sent, whatever currentPage holds.
        String pagingString = "&page=" + currentPage + "&start=0&limit=" + pageSize;
        if (filterLimit != -1) {
            pagingString = "&page=" + 1 + "&start=0&limit=" + filterLimit;
        }

        // Newest first by rec_tfechahora, sent as a URL-encoded JSON array.
        String sort = "&sort=" + Uri.encode("[{\"property\":\"rec_tfechahora\",\"direction\":\"DESC\"}," + "]");
        String filter;
        // The rec_iusuario filter is added only when that argument was given; otherwise the
        // account id alone limits the search.
        if(recIUsuario!=null){
            filter = "&filter=" + Uri.encode("[{\"property\":\"rec_iusuario\",\"value\":\""+recIUsuario+"\"}]");
        }else filter = "";

        String filterString = "";

        String dateFromString, dateToString;
        // An explicit range needs both ends; the timestamps are formatted in the device's default
        // time zone with seconds, so a current-month range runs up to the present moment.
        if(dateFromMillis != -1 && dateToMillis != -1){
            dateToString = Uri.encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(dateToMillis));
            dateFromString = Uri.encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(dateFromMillis));

            filterString += "&FechaDesde=" + dateFromString + "&FechaHasta=" + dateToString;

        } else {
            // Default range: from five days ago until tomorrow
            Date currentDate = new Date();
            // The fallback range uses dates only, no time, with Utils.addDays offsets of -5 and +1
            // from now.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dateToString = Uri.encode(df.format(Utils.addDays(currentDate, 1)));
            dateFromString = Uri.encode(df.format(Utils.addDays(currentDate, -5)));
            filterString += "&FechaDesde=" + dateFromString + "&FechaHasta=" + dateToString;
        }

        String filterNew;
        // Leaving the parameter out when the value is -1 returns both emergency and non-emergency
        // events.
        if (filterAlert != -1) {
            filterNew = "&Alertas=" + filterAlert;
        } else
            filterNew = "";

        String url = host + ":" + port + "/rest/Search/ReporteHistorico?Origenes=&Cuentas=" + accountId + "&OrdenarFecha=ASC" +
                filterNew + pagingString + sort + filter + filterString + UrlParams.buildQuery(false);

        // The session token goes with the request, and the callback below is the only place that
        // clears loading.
        String token = RenvaTroApplication.getSession().getToken();

        RestRequest request = new RestRequest(url, token, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                if (getActivity() == null) {
                    // User left before server response
                    return;
                }

                // Checked for null because the callback may run after the view fields are gone.
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }

                // A successful body is stored before parsing, so onViewCreated sees a non-empty
                // response and does not refetch after the view is recreated.
                if (success) {
                    restResponse = response;
                    handleResponse(response);
                } else {
                    Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
                    swipeContainer.setRefreshing(false);
                    // Steps a later page back, as handleResponse does, so the next scroll asks for it again.
                    if (currentPage > 1) {
                        currentPage--;
                    }
                }
                loading = false;
            }
        });
        request.execute();
    }

    /**
     * Turns millis into "dd/MM/yyyy HH:mm" in the default time zone for the range text fields; the
     * Calendar gives back the same instant it was set to.
     */
    private String formatMillis(long millis) {
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return df.format(calendar.getTime());
    }

    /**
     * Stores every criterion in the fields that fetchEvents reads, and onSaveInstanceState saves,
     * then reloads from page 1. The dateFrom and dateTo parameters are longs that hide the Date
     * fields of the same name, which is why this is used for the millis fields.
     */
    private void applyFilters(int limit, String type, int alert, long dateFrom, long dateTo, String filterName) {
        filterLimit = limit;
        filterType = type;
        filterAlert = alert;

        this.dateFromMillis = dateFrom;
        this.dateToMillis = dateTo;

        this.filterName = filterName;

        // Run the query again from the first page
        loadFirstPage();
    }
}
