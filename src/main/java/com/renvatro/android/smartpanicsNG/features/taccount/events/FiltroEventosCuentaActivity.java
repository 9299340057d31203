/*
 * Lets the user build an event filter by picking one event kind and one range option, then returns
 * the choice to the calling screen as intent extras. initViews adds the options to two layouts and
 * gives each group its own click listener. Each listener keeps at most one selected option per
 * group in selectedType or selectedDate. The filter button needs both selections.
 * returnFilterResult turns the two option ids into alert, type, limit and date values plus a
 * readable name, checks a custom date range, and finishes with RESULT_OK.
 */
package com.renvatro.android.smartpanicsNG.features.taccount.events;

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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import base.BaseActivity;

import filters.FilterOption;
import filters.DateRangeFilterOption;

public class FiltroEventosCuentaActivity extends BaseActivity {
	static final String TAG = "FiltroEventosCuentaActivity";
	LinearLayout typeLayout;
	LinearLayout dateLayout;
	AppCompatButton filterButton;

	List<FilterOption> typeOptions;
	List<FilterOption> dateOptions;

	FilterOption selectedType;
	FilterOption selectedDate;

	/**
	 * Ids of the type options; returnFilterResult switches on them, so each must differ from the
	 * others in this group.
	 */
	private final int allId = 1;
	private final int emergencyId = 2;
	private final int nonEmergencyId = 3;
	private final int oneTypeId = 4;
	private final int twoTypesId = 5;
	private final int bothTypesId = 6;

	/**
	 * Ids of the range options, checked in the second switch of returnFilterResult. They are
	 * separate from the type ids because the two groups are switched on independently.
	 */
	private final int limit20Id = 10;
	private final int limit100Id = 7;
	private final int monthId = 8;
	private final int dateRangeId = 9;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view is set before setupBaseViews and initViews, since both look up views in
		// it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filtro_eventos_cuenta);
		Log.d(TAG, "onCreate");
		setupBaseViews();
		initViews();
	}

	protected void initViews() {
		typeLayout = findViewById(R.id.layout_type);
		dateLayout = findViewById(R.id.layout_date);
		filterButton = findViewById(R.id.button_filter);
		// Until one option in each group has been picked, a click only shows a toast and the
		// screen stays open.
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedType != null && selectedDate != null) {
					returnFilterResult(selectedType, selectedDate);
				} else {
					Toast.makeText(FiltroEventosCuentaActivity.this, R.string.filter_incomplete_android, Toast.LENGTH_LONG).show();
				}
			}
		});

		typeOptions = new ArrayList<>();
		dateOptions = new ArrayList<>();
		// Single-choice behaviour: clicking a new option deselects the previous one and selects
		// the new one. Clicking the option already selected does nothing, so a group can never go
		// back to having no selection.
		View.OnClickListener onTypeClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FilterOption option = (FilterOption) v;
				if (selectedType != option) {
					FilterOption previousSelectedType = selectedType;
					if (previousSelectedType != null) {
						previousSelectedType.setSelected(false);
					}
					selectedType = option;
					option.setSelected(true);
				}
			}
		};
		View.OnClickListener onDateClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FilterOption option = (FilterOption) v;
				if (selectedDate != option) {
					FilterOption previousSelectedDate = selectedDate;
					if (previousSelectedDate != null) {
						previousSelectedDate.setSelected(false);
					}
					selectedDate = option;
					option.setSelected(true);
				}
			}
		};

		// Options appear in the layout in the order they are added here; all, emergency and
		// non-emergency make up the type group.
		FilterOption allOption = new FilterOption(this, getString(R.string.all), allId);
		typeOptions.add(allOption);
		typeLayout.addView(allOption);

		FilterOption emergencyOption = new FilterOption(this, getString(R.string.emergency), emergencyId);
		typeOptions.add(emergencyOption);
		typeLayout.addView(emergencyOption);

		FilterOption nonEmergencyOption = new FilterOption(this, getString(R.string.non_emergency), nonEmergencyId);
		typeOptions.add(nonEmergencyOption);
		typeLayout.addView(nonEmergencyOption);


		// The range group offers the last 20 events, the last 100, this month so far, and a custom
		// date range.
		FilterOption limit20Option = new FilterOption(this, getString(R.string.events_20_android), limit20Id);
		dateOptions.add(limit20Option);
		dateLayout.addView(limit20Option);

		FilterOption limit100Option = new FilterOption(this, getString(R.string.events_100), limit100Id);
		dateOptions.add(limit100Option);
		dateLayout.addView(limit100Option);

		FilterOption monthOption = new FilterOption(this, getString(R.string.month_up_today), monthId);
		dateOptions.add(monthOption);
		dateLayout.addView(monthOption);

		// A DateRangeFilterOption is added like the others, but returnFilterResult casts it back
		// to read its two dates.
		DateRangeFilterOption dateRangeFilterOption = new DateRangeFilterOption(this, getString(R.string.between_dates), dateRangeId);
		dateOptions.add(dateRangeFilterOption);
		dateLayout.addView(dateRangeFilterOption);

		// Listeners are attached only after both lists are filled, so every option in each group
		// shares that group's single listener.
		for (FilterOption option : typeOptions) {
			option.setOnClickListener(onTypeClick);
		}
		for (FilterOption option : dateOptions) {
			option.setOnClickListener(onDateClick);
		}

		// colores
		((TextView) findViewById(R.id.textView5)).setTextColor(Color.parseColor(getString(R.string.text_color)));
		((TextView) findViewById(R.id.textViewEventType)).setTextColor(Color.parseColor(getString(R.string.text_color)));
		((TextView) findViewById(R.id.textViewEvent)).setTextColor(Color.parseColor(getString(R.string.text_color)));
		(findViewById(R.id.view_separador)).setBackgroundColor(Color.parseColor(getString(R.string.text_color)));

	}

	/**
	 * Starts every value at -1, or an empty type, and each switch overwrites only what its chosen
	 * id sets. An id with no matching case leaves those starting values in the result.
	 */
	private void returnFilterResult(FilterOption selectedType, FilterOption selectedDate) {
		int alert = -1;
		String type = "";
		int limit = -1;
		long dateFrom = -1;
		long dateTo = -1;

		// alert is 1 for emergency, 0 for non-emergency and -1 for all. Ids 4, 5 and 6 keep alert
		// at -1 and set type to "1", "2" or "1,2".
		switch (selectedType.getFilterId()) {
			case allId:
				alert = -1;
				type = "";
				break;
			case emergencyId:
				alert = 1;
				type = "";
				break;
			case nonEmergencyId:
				alert = 0;
				type = "";
				break;
			case oneTypeId:
				alert = -1;
				type = "1";
				break;
			case twoTypesId:
				alert = -1;
				type = "2";
				break;
			case bothTypesId:
				alert = -1;
				type = "1,2";
				break;
		}

		// The two fixed-count options set only limit. The month and custom-range options set a
		// date span and leave limit at -1.
		switch (selectedDate.getFilterId()) {
			case limit20Id:
				limit = 20;
				dateFrom = -1;
				dateTo = -1;
				break;
			case limit100Id:
				limit = 100;
				dateFrom = -1;
				dateTo = -1;
				break;
			case monthId:
				limit = -1;
				// dateTo is taken as the current time before the calendar is moved back. dateFrom
				// then becomes the first day of the current month at hour, minute and second zero.
				Calendar startOfMonth = Calendar.getInstance();
				dateTo = startOfMonth.getTimeInMillis();
				startOfMonth.set(Calendar.DAY_OF_MONTH, 1);
				startOfMonth.set(Calendar.HOUR_OF_DAY, 0);
				startOfMonth.set(Calendar.MINUTE, 0);
				startOfMonth.set(Calendar.SECOND, 0);
				dateFrom = startOfMonth.getTimeInMillis();
				break;
			case dateRangeId:
				DateRangeFilterOption dateRangeFilterOption = (DateRangeFilterOption) selectedDate;
				dateFrom = dateRangeFilterOption.getDateFrom();
				dateTo = dateRangeFilterOption.getDateTo();
				// Rejects a range with either end unset (-1), an end before the start, or an end
				// later than now; equal ends are accepted. On rejection the method returns before
				// setResult, so the user can correct the dates.
				if (dateFrom == -1 || dateTo == -1 || dateTo < dateFrom || dateTo > new Date().getTime()) {
					Toast.makeText(this, R.string.range_invalid_android, Toast.LENGTH_LONG).show();
					return;
				}
				limit = -1;
				break;
		}

		Intent returnIntent = new Intent();
		String filterName = "";
		// A custom range is named by its dates in dd-MM-yyyy form, for example "Emergency,
		// 01-02-2023 - 05-02-2023". Other options use the two option titles joined by a comma.
		if (selectedDate.getFilterId() == dateRangeId) {
			DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
			filterName = dateFormat.format(new Date(dateFrom)) + " - " + dateFormat.format(new Date(dateTo));
			filterName = selectedType.getTitle() + ", " + filterName;
		} else {
			filterName = selectedType.getTitle() + ", " + selectedDate.getTitle();
		}
		// These six keys make up the result contract with the caller; dates are epoch milliseconds
		// or -1.
		returnIntent.putExtra("FILTER_NAME", filterName);
		returnIntent.putExtra("FILTER_ALERT", alert);
		returnIntent.putExtra("FILTER_LIMIT", limit);
		returnIntent.putExtra("FILTER_TYPE", type);
		returnIntent.putExtra("FILTER_DATE_FROM", dateFrom);
		returnIntent.putExtra("FILTER_DATE_TO", dateTo);
		// The result is set only on this path, after validation has passed.
		setResult(RESULT_OK, returnIntent);
		finish();
	}
}
