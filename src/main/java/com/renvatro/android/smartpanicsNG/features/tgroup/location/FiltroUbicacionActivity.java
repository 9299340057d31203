/*
 * Lets the user pick one of seven location-history filters and returns the choice to the calling
 * activity as FILTER_NAME, FILTER_LIMIT, FILTER_DATE_FROM and FILTER_DATE_TO extras. initViews
 * builds the FilterOption views, and a shared click listener keeps a single one in selectedFilter.
 * The filter button passes that choice to applyFilter, which turns its id into a millisecond time
 * window and a result limit, sets RESULT_OK and finishes. The two count-based filters send -1 for
 * both dates.
 */
package com.renvatro.android.smartpanicsNG.features.tgroup.location;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.renvatro.android.Security24.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import base.BaseActivity;

import filters.DateRangeFilterOption;
import filters.FilterOption;

public class FiltroUbicacionActivity extends BaseActivity {
    static final String TAG = FiltroUbicacionActivity.class.getSimpleName();

    /**
     * These ids are given to the FilterOption views below and matched in the switch of
     * applyFilter; they are compile-time constants, so they can serve as case labels.
     */
    private final int filterLastLocation = 1;
    private final int filterLast30Locations = 2;
    private final int filterLast10Minutes = 3;
    private final int filterLastHour = 4;
    private final int filterLast10Hours = 5;
    private final int filterLastDay = 6;
    private final int filterBetweenDates = 7;

    LinearLayout layoutType;

    List<FilterOption> filterOptions;
    FilterOption selectedFilter;

    AppCompatButton filterButton;

    private void applyFilter(FilterOption option){
        int filterId = option.getFilterId();

        long dateFrom;
        long dateTo;
        // Every time-window filter keeps this limit of 100; only the last-location and last-30
        // cases override it, with 1 and 30.
        int limit = 100;

        Calendar rightNow;
        switch (filterId){
            case filterLastLocation:
                dateFrom = -1;
                dateTo = -1;
                limit = 1;
                break;
            case filterLast30Locations:
                dateFrom =  -1;
                dateTo =  -1;
                limit = 30;
                break;
            case filterLast10Minutes:
                // dateTo is taken before the calendar is moved back; at 14:30 this gives 14:20 to
                // 14:30, and at 00:05 Calendar.add rolls dateFrom back to 23:55 of the previous
                // day.
                rightNow = Calendar.getInstance();
                dateTo = rightNow.getTimeInMillis();
                rightNow.add(Calendar.MINUTE, -10);
                dateFrom = rightNow.getTimeInMillis();
                break;

            case filterLastHour:
                rightNow = Calendar.getInstance();
                dateTo = rightNow.getTimeInMillis();
                rightNow.add(Calendar.HOUR_OF_DAY, -1);
                dateFrom = rightNow.getTimeInMillis();
                break;
            case filterLast10Hours:
                rightNow = Calendar.getInstance();
                dateTo = rightNow.getTimeInMillis();
                rightNow.add(Calendar.HOUR_OF_DAY, -10);
                dateFrom = rightNow.getTimeInMillis();
                break;
            case filterLastDay:
                rightNow = Calendar.getInstance();
                dateTo = rightNow.getTimeInMillis();
                // Moving back one calendar day keeps the same clock time yesterday, which is not
                // exactly 24 hours across a daylight-saving change.
                rightNow.add(Calendar.DATE, -1);
                dateFrom = rightNow.getTimeInMillis();
                break;
            case filterBetweenDates:
                dateFrom = ((DateRangeFilterOption)option).getDateFrom();

                // When the chosen end date is not today, its time is pushed to 23:59 of that day
                // so the whole day is covered; an end date of today keeps its chosen time. Seconds
                // and milliseconds are left unchanged.
                Calendar calendarNow = Calendar.getInstance();
                int day = calendarNow.get(Calendar.DATE);
                int month = calendarNow.get(Calendar.MONTH);
                int year = calendarNow.get(Calendar.YEAR);


                calendarNow.setTime(new Date(((DateRangeFilterOption)option).getDateTo()));
                if(calendarNow.get(Calendar.DATE) != day || calendarNow.get(Calendar.MONTH) != month || calendarNow.get(Calendar.YEAR) != year){
                    Log.i("DATE", "Es diferente dia");
                    calendarNow.set(Calendar.HOUR_OF_DAY, 23);
                    calendarNow.set(Calendar.MINUTE, 59);
                }else{
                    Log.i("DATE", "Es el mismo dia");
                }

                dateTo = calendarNow.getTime().getTime();

                // The range is rejected if either date is -1, if the end comes before the start,
                // or if the end lies in the future, such as a later hour today. The screen then
                // stays open and sets no result.
                if(dateFrom == -1 || dateTo == -1 || dateTo < dateFrom
                        || dateTo > (new Date()).getTime()){
                    Toast.makeText(this, R.string.range_invalid_android, Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            default:
                dateFrom =  -1;
                dateTo =  -1;
        }
        Intent intentResult = new Intent();
        String filterName = "";
        if(option.getFilterId() == filterBetweenDates){
            // Only the between-dates filter adds both bounds to its name, formatted as
            // day-month-year and 24-hour time with Locale.US; other filters use their title alone.
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
            filterName = formatter.format(new Date(dateFrom)) + " - " + formatter.format(new Date(dateTo));
            filterName= option.getTitle() + ", " + filterName;
        }
        else{
            filterName = option.getTitle();
        }

        intentResult.putExtra("FILTER_NAME", filterName);
        intentResult.putExtra("FILTER_LIMIT", limit);
        intentResult.putExtra("FILTER_DATE_FROM", dateFrom);
        intentResult.putExtra("FILTER_DATE_TO", dateTo);

        // The result is set just before finish so the caller receives RESULT_OK with these extras;
        // invalid ranges return earlier and send nothing.
        setResult(Activity.RESULT_OK, intentResult);

        finish();
    }

    protected void initViews(){
        layoutType = findViewById(R.id.layout_type);
        filterButton = findViewById(R.id.button_filter);

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pressing the button with nothing selected shows a toast and keeps the screen
                // open.
                if(selectedFilter != null) {
                    // Apply filter
                    applyFilter(selectedFilter);
                }else{
                    Toast.makeText(FiltroUbicacionActivity.this, R.string.select_filter,Toast.LENGTH_LONG).show();
                }
            }
        });

        filterOptions = new ArrayList<FilterOption>();

        View.OnClickListener filterSelectListener= new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast holds because this listener is attached only to the FilterOption views
                // built below. Clicking the option already selected changes nothing, so one option
                // stays selected once any is chosen.
                FilterOption filterOption=(FilterOption)view;
                if(selectedFilter != filterOption) {
                    if(selectedFilter != null)
                        selectedFilter.setSelected(false);

                    selectedFilter = filterOption;
                    selectedFilter.setSelected(true);
                }
            }
        };

        FilterOption lastLocation = new FilterOption(this,getString(R.string.last_location_android), filterLastLocation);
        filterOptions.add(lastLocation);
        layoutType.addView(lastLocation);

        FilterOption last30Location = new FilterOption(this,getString(R.string.last_30_locations_android), filterLast30Locations);
        filterOptions.add(last30Location);
        layoutType.addView(last30Location);


        FilterOption last10Minutes= new FilterOption(this,getString(R.string.last_10_minutes_android), filterLast10Minutes);
        filterOptions.add(last10Minutes);
        layoutType.addView(last10Minutes);

        FilterOption lastHour= new FilterOption(this,getString(R.string.last_hour_android), filterLastHour);
        filterOptions.add(lastHour);
        layoutType.addView(lastHour);

        FilterOption last10Hour= new FilterOption(this,getString(R.string.last_10_hours_android), filterLast10Hours);
        filterOptions.add(last10Hour);
        layoutType.addView(last10Hour);

        FilterOption lastDayOption= new FilterOption(this,getString(R.string.last_day_android), filterLastDay);
        filterOptions.add(lastDayOption);
        layoutType.addView(lastDayOption);

        DateRangeFilterOption betweenDatesOption = new DateRangeFilterOption(this,getString(R.string.between_dates), filterBetweenDates);
        filterOptions.add(betweenDatesOption);
        layoutType.addView(betweenDatesOption);


        // Listeners are attached after every option, including the date-range one, has been added
        // to the list.
        for(FilterOption option: filterOptions){
            option.setOnClickListener(filterSelectListener);
        }
        // set text colors
        TextView label = findViewById(R.id.textView5);
        label.setTextColor(Color.parseColor(getString(R.string.text_color)));

        findViewById(R.id.view_separador_title).setBackgroundColor(Color.parseColor(getString(R.string.text_color)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filtro_ubicacion);

        Log.d(TAG, "onCreate");
        // The base views are set up before initViews looks up this layout's views.
        this.setupBaseViews();

        initViews();
    }
}
