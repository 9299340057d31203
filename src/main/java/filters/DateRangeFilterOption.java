/*
 * Extends the radio row with a second line holding two tappable date labels. Each label opens a
 * platform date dialog set to its current value, or to today when unset. The pick goes through
 * onDatePicked, which stores epoch milliseconds computed in local time and refreshes both labels.
 * setSelected shows or hides the second line, and the stored values persist while it is hidden.
 */
package filters;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.renvatro.android.Security24.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Filter row with a "from" and a "to" day, shown while selected. Unset dates are -1. The start is
 * the chosen day at 00:00; the end is the end of the chosen day, or now when that day is today.
 */
public class DateRangeFilterOption extends FilterOption {
    private long dateFrom = -1;
    private long dateTo = -1;
    private final View datesRow;
    private final TextView fromView;
    private final TextView toView;

    public DateRangeFilterOption(Context context, String title, int id) {
        super(context, title, id);
        inflate(context, R.layout.view_date_range_dates, this);
        datesRow = findViewById(R.id.date_range_dates);
        fromView = findViewById(R.id.date_range_from);
        toView = findViewById(R.id.date_range_to);
        fromView.setOnClickListener(v -> pickDate(true));
        toView.setOnClickListener(v -> pickDate(false));
        datesRow.setVisibility(GONE);
        // Called once during construction, so both labels show the unset text before any pick.
        showDates();
    }

    public long getDateFrom() {
        return dateFrom;
    }

    public long getDateTo() {
        return dateTo;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        datesRow.setVisibility(selected ? VISIBLE : GONE);
    }

    private void pickDate(boolean from) {
        Calendar shown = Calendar.getInstance();
        long current = from ? dateFrom : dateTo;
        if (current != -1) shown.setTimeInMillis(current);
        new DatePickerDialog(getContext(), (picker, year, month, day) -> onDatePicked(from, year, month, day),
                shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void onDatePicked(boolean from, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, so start is local midnight of the picked day.
        calendar.clear();
        calendar.set(year, month, day);
        long start = calendar.getTimeInMillis();
        if (from) {
            dateFrom = start;
        } else {
            // For a picked day D, end is the start of the day after D minus 1 ms, which is
            // 23:59:59.999 on D. Adding through Calendar also rolls correctly across month and
            // year ends.
            calendar.add(Calendar.DATE, 1);
            long end = calendar.getTimeInMillis() - 1;
            long now = System.currentTimeMillis();
            // Only a pick of today is capped at now. Any other day keeps its end-of-day value.
            dateTo = now >= start && now <= end ? now : end;
        }
        showDates();
    }

    private void showDates() {
        // The labels are formatted in the default locale. The stored values are plain milliseconds
        // and do not depend on it.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String unset = getContext().getString(R.string.date_range_unset);
        fromView.setText(getContext().getString(R.string.date_range_from, dateFrom == -1 ? unset : format.format(new Date(dateFrom))));
        toView.setText(getContext().getString(R.string.date_range_to, dateTo == -1 ? unset : format.format(new Date(dateTo))));
    }
}
