/*
 * Checks DateRangeFilterOption placed in a bare FragmentActivity. Both dates start at -1, and
 * selecting the option shows its date row. pick() clicks a date field, sets the latest
 * DatePickerDialog and confirms it. A picked start becomes local midnight of that day and a picked
 * end the last millisecond of that day. An end of today becomes the current time instead.
 */
package filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import com.renvatro.android.Security24.R;

/** The filter screens read -1 as "unset" and check the end against now. */
@RunWith(RobolectricTestRunner.class)
public class DateRangeFilterOptionTest {

    @Test
    public void unsetIsMinusOneStartIsMidnightEndIsEndOfDayOrNow() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DateRangeFilterOption option = new DateRangeFilterOption(activity, "Entre fechas", 9);
        activity.setContentView(option);
        assertEquals(-1, option.getDateFrom());
        assertEquals(-1, option.getDateTo());

        option.setSelected(true);
        assertEquals(View.VISIBLE, option.findViewById(R.id.date_range_dates).getVisibility());

        pick(option, R.id.date_range_from, 2024, Calendar.JANUARY, 15);
        Calendar expected = Calendar.getInstance();
        // clear() zeroes every field, so expected becomes local midnight of 15 January 2024.
        expected.clear();
        expected.set(2024, Calendar.JANUARY, 15);
        assertEquals(expected.getTimeInMillis(), option.getDateFrom());

        pick(option, R.id.date_range_to, 2024, Calendar.JANUARY, 20);
        // Midnight of the 21st minus 1 ms is 23:59:59.999 on the 20th, the last instant of the
        // chosen day.
        expected.set(2024, Calendar.JANUARY, 21);
        assertEquals(expected.getTimeInMillis() - 1, option.getDateTo());

        Calendar today = Calendar.getInstance();
        // Bounds taken around the pick show the end is set to the current time rather than to the
        // end of today.
        long before = System.currentTimeMillis();
        pick(option, R.id.date_range_to, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        assertTrue(option.getDateTo() >= before && option.getDateTo() <= System.currentTimeMillis());
    }

    private static void pick(DateRangeFilterOption option, int field, int year, int month, int day) {
        option.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's date callback reach the option before it is read.
        ShadowLooper.idleMainLooper();
    }
}
