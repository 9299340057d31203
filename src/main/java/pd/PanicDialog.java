/*
 * Shows a dialog that asks for the trip length in minutes and starts OnMyWayService with that
 * length in milliseconds. The field is filled with the given minutes when they are an Integer,
 * otherwise with the configured timer rounded up to whole minutes. Start sends the entry, or the
 * filled value when left empty, and Cancel only closes the dialog.
 */
package pd;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.service.impl.OnMyWayService;

/**
 * Starts the on-my-way (timer) alarm: the user gives the minutes the trip will take (the given
 * minutes, or the configured timer) and OnMyWayService counts them down.
 */
public class PanicDialog extends Dialog {
    /**
     * Only an Integer is used as preset minutes; any other value, including null, falls back to
     * the timer setting.
     */
    private final Object minutes;

    public PanicDialog(Context context, Object minutes) {
        super(context);
        this.minutes = minutes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_panic);
        EditText time = findViewById(R.id.etOnMyWayMinutes);
        // The timer is rounded up to whole minutes with at least 1. For example, 90,000 ms gives
        // (90,000 + 59,999) / 60,000 = 2, and 0 ms gives 0, raised to 1.
        int preset = minutes instanceof Integer ? (Integer) minutes : Math.max(1, (RenvaTroApplication.getSettings().getTimerMillis() + 59_999) / 60_000);
        time.setText(String.valueOf(preset));
        findViewById(R.id.btnOnMyWayCancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.btnOnMyWayStart).setOnClickListener(v -> {
            String text = time.getText().toString().trim();
            // The multiplication is done in long so large entries don't overflow int. For example,
            // "5" gives 300,000 ms, and "0" is raised to 1 and gives 60,000 ms.
            long trip = (text.isEmpty() ? preset : Math.max(1, Integer.parseInt(text))) * 60_000L;
            // OnMyWayService reads the length from the "TIME_MS" extra, so the key must match
            // there.
            getContext().startService(new Intent(getContext(), OnMyWayService.class).putExtra("TIME_MS", trip));
            dismiss();
        });
    }
}
