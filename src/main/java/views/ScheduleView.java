/*
 * Builds one row per day from the day names in R.array.schedule_days, each showing the periods of
 * the Schedule entries whose getDia equals that day's number.
 */
package views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.Schedule;

import java.util.List;

/** A week grid: one row per day (dia 1 = Monday .. 7 = Sunday) with that day's periods "desde - hasta". */
public class ScheduleView extends LinearLayout {

    public ScheduleView(Context context, List<Schedule> schedules) {
        super(context);
        setOrientation(VERTICAL);
        String[] days = context.getResources().getStringArray(R.array.schedule_days);
        // Four density-independent pixels converted to pixels, so a screen with density 2.0 gives
        // pad = 8.
        int pad = (int) (4 * context.getResources().getDisplayMetrics().density);
        // Day numbers run from 1 to the number of day names, and days[day - 1] maps day 1 to the
        // first name, so an entry whose getDia falls outside that range is never shown.
        for (int day = 1; day <= days.length; day++) {
            StringBuilder periods = new StringBuilder();
            for (Schedule schedule : schedules) {
                if (schedule.getDia() == day) {
                    // Periods of the same day are joined by three spaces, in the order the entries
                    // appear in the list.
                    periods.append(periods.length() == 0 ? "" : "   ").append(schedule.getDesde()).append(" - ").append(schedule.getHasta());
                }
            }
            LinearLayout row = new LinearLayout(context);
            row.setPadding(pad, pad, pad, pad);
            TextView dayView = new TextView(context);
            dayView.setText(days[day - 1]);
            // With pad = 4 dp, the minimum width is 100 dp, so the periods column lines up across
            // rows.
            dayView.setMinWidth(pad * 25);
            TextView periodsView = new TextView(context);
            // A day without any period shows "-" instead of an empty cell.
            periodsView.setText(periods.length() == 0 ? "-" : periods);
            row.addView(dayView);
            row.addView(periodsView);
            addView(row);
        }
    }
}
