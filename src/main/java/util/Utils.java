/*
 * Shifts a date by whole days.
 */
package util;

import java.util.Calendar;
import java.util.Date;


public class Utils {

    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar rolls over months and years, so January 31 plus 1 day gives February 1.
        // Negative values go back in time.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
