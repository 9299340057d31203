/*
 * DateTimePicker calls at most one of these per dialog: the clamped date on OK, or onCancel.
 */
package datepicker;

import java.util.Date;

/** Result of a DateTimePicker. */
public interface DatePickerListener {
    void onDateTimeSet(Date date);

    void onCancel();
}
