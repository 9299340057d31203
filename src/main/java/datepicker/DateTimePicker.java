/*
 * DatePickerBuilder collects the listener, the start value and the bounds, and build copies them
 * into a new fragment's fields. show() then adds the fragment under TAG to the builder's fragment
 * manager. onCreateDialog loads the start value into a date widget and a 24-hour time widget. OK
 * goes through onAccept, which rebuilds a Date and clamps it to the bounds. The Cancel button, a
 * back press and an outside tap all report onCancel.
 */
package datepicker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.renvatro.android.Security24.R;

import java.util.Calendar;
import java.util.Date;

/** Date and time picker dialog, built by DatePickerBuilder; the picked moment is kept within min/max. */
public class DateTimePicker extends DialogFragment {
    public static final String TAG = "DateTimePicker";

    /**
     * Set only by DatePickerBuilder. The no-argument show() depends on it.
     */
    private FragmentManager fragmentManager;
    private DatePickerListener listener;
    private Date initialDate;
    private Date minDate;
    private Date maxDate;

    public void show() {
        show(fragmentManager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_date_time_picker, null);
        DatePicker datePicker = view.findViewById(R.id.dtp_date);
        TimePicker timePicker = view.findViewById(R.id.dtp_time);
        // Defaults to the current moment when no initial date was given.
        Calendar calendar = Calendar.getInstance();
        if (initialDate != null) calendar.setTime(initialDate);
        // The bounds limit only the day widget, so the chosen time can still pass them. onAccept
        // handles this by clamping.
        if (maxDate != null) datePicker.setMaxDate(maxDate.getTime());
        if (minDate != null) datePicker.setMinDate(minDate.getTime());
        // Month is zero-based in both Calendar and DatePicker, so it is passed through unchanged.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(true);
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
        return new AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> onAccept(datePicker, timePicker))
                .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> {
                    if (listener != null) listener.onCancel();
                })
                .create();
    }

    private void onAccept(DatePicker datePicker, TimePicker timePicker) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the seconds and milliseconds that getInstance filled in, so the result
        // falls exactly on the minute.
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getHour(), timePicker.getMinute());
        Date date = calendar.getTime();
        // The min check runs first and the max check second. Example: with a min of 10:30 on the
        // picked day, choosing 09:00 yields 10:30.
        if (minDate != null && date.before(minDate)) date = minDate;
        if (maxDate != null && date.after(maxDate)) date = maxDate;
        if (listener != null) listener.onDateTimeSet(date);
    }

    /**
     * Covers a back press or an outside tap. The Cancel button reports through its own handler in
     * onCreateDialog.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) listener.onCancel();
    }

    /**
     * Every setter is optional. Leaving one null means no listener, no initial date, or no bound.
     */
    public static class DatePickerBuilder {
        private final FragmentManager fragmentManager;
        private DatePickerListener listener;
        private Date initialDate;
        private Date minDate;
        private Date maxDate;

        public DatePickerBuilder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public DatePickerBuilder setListener(DatePickerListener listener) {
            this.listener = listener;
            return this;
        }

        public DatePickerBuilder setInitialDate(Date date) {
            this.initialDate = date;
            return this;
        }

        public DatePickerBuilder setMinDate(Date date) {
            this.minDate = date;
            return this;
        }

        public DatePickerBuilder setMaxDate(Date date) {
            this.maxDate = date;
            return this;
        }

        /**
         * Each call makes a new fragment holding a snapshot of the current settings. Later setter
         * calls do not change fragments already built.
         */
        public DateTimePicker build() {
            DateTimePicker picker = new DateTimePicker();
            picker.fragmentManager = fragmentManager;
            picker.listener = listener;
            picker.initialDate = initialDate;
            picker.minDate = minDate;
            picker.maxDate = maxDate;
            return picker;
        }
    }
}
