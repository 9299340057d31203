/*
 * Counts down SECONDS on a main-thread handler. Each tick shows the value and schedules the next
 * one a second later, and reaching zero or pressing send calls send. The done flag makes sending
 * happen at most once and stops further ticks. A matching cancel code finishes the dialog without
 * reporting anything, and a wrong code clears the field and shows an error.
 */
package zg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.renvatro.android.Security24.R;

import app.device.AlarmTypes;

/**
 * The last step before an alarm: it is sent when the countdown ends or on "send now"; only the
 * alarm's cancel code stops it (a wrong code is refused). The listener gets the alarm type.
 */
public class PinDialog extends Dialog {
    static final int SECONDS = 5;
    private final String alarmType;
    private final String cancelCode;
    private final DialogResultListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * With SECONDS = 5, the countdown shows 5, 4, 3, 2, 1 about a second apart, and the next tick
     * sends.
     */
    private int left = SECONDS;
    private boolean done;

    public PinDialog(Context context, String alarmType, String cancelCode, DialogResultListener listener) {
        super(context);
        this.alarmType = alarmType;
        this.cancelCode = cancelCode;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pin);
        ((TextView) findViewById(R.id.tvPinTitle)).setText(AlarmTypes.FIRE.equals(alarmType) ? R.string.fire
                : AlarmTypes.ASSISTANCE.equals(alarmType) ? R.string.assistance : R.string.panic);
        // Fire and assistance have their own titles; any other alarm type shows the panic title.
        EditText code = findViewById(R.id.etPinCode);
        findViewById(R.id.btnPinSend).setOnClickListener(v -> send());
        findViewById(R.id.btnPinCancel).setOnClickListener(v -> {
            // This is an exact string comparison, so a null cancelCode never matches and the
            // dialog cannot be cancelled.
            if (code.getText().toString().equals(cancelCode)) {
                finish();
            } else {
                code.setText("");
                code.setError(getContext().getString(R.string.pin_wrong_code));
            }
        });
        tick();
    }

    private void tick() {
        if (done) {
            return;
        }
        if (left == 0) {
            send();
            return;
        }
        ((TextView) findViewById(R.id.tvPinCountdown)).setText(getContext().getString(R.string.pin_countdown, left--));
        handler.postDelayed(this::tick, 1000);
    }

    /**
     * Removing pending ticks here means a dialog closed by cancel or by send never ticks again.
     */
    private void finish() {
        done = true;
        handler.removeCallbacksAndMessages(null);
        dismiss();
    }

    private void send() {
        // After a cancel or a first send, a second call does nothing.
        if (!done) {
            finish();
            listener.onResult(alarmType);
        }
    }
}
