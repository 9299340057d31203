/*
 * Shows a running on-my-way timer. Values given to setTime and setTrackingDestination are stored
 * in fields and applied when onCreate builds the layout, so they may be called before or after the
 * dialog is shown. The photo button works only when the owner is HomeActivity. Arrived cancels
 * through AlarmCanceller and leaves the dialog open. The alarm button cancels, closes the dialog
 * and reports AlarmTypes.TYPE_B. onImageReceived updates the photo area from the result intent.
 */
package zg;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.features.alarmonmyway.SelectAddressActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import app.device.AlarmTypes;
import th.AlarmCanceller;

/**
 * The running on-my-way timer on the home screen: time left, whether a destination is followed,
 * the last photo sent. "Photo" takes one through the home screen, "Destination" opens the choice
 * of the destination to follow, "Arrived" stops the timer,
 * "Send alarm" stops it and hands the on-my-way alarm type to the listener.
 */
public class OnMyWayDialog extends Dialog {
    private final Context owner;
    private final DialogResultListener listener;
    /**
     * These are kept so onCreate can apply values that were set before the layout existed.
     */
    private String time = "";
    private boolean tracking;

    public OnMyWayDialog(Context context, DialogResultListener listener) {
        super(context);
        this.owner = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_on_my_way);
        findViewById(R.id.btnOnMyWayPhoto).setOnClickListener(v -> {
            // With any other owner context, the photo button does nothing.
            if (owner instanceof HomeActivity) {
                ((HomeActivity) owner).takePicture();
            }
        });
        findViewById(R.id.btnOnMyWayDestination).setOnClickListener(v -> owner.startActivity(new Intent(owner, SelectAddressActivity.class)));
        findViewById(R.id.btnOnMyWayArrived).setOnClickListener(v -> AlarmCanceller.cancel());
        findViewById(R.id.btnOnMyWayAlarm).setOnClickListener(v -> {
            AlarmCanceller.cancel();
            // The dialog is dismissed before the result goes out, so the listener runs with it
            // already closed.
            dismiss();
            listener.onResult(AlarmTypes.TYPE_B);
        });
        setTime(time);
        setTrackingDestination(tracking);
    }

    public void setTime(String time) {
        this.time = time;
        TextView view = findViewById(R.id.tvOnMyWayTime);
        // Before setContentView, findViewById returns null; the value stays in the field and is
        // applied in onCreate.
        if (view != null) {
            view.setText(time);
        }
    }

    public void setTrackingDestination(boolean tracking) {
        this.tracking = tracking;
        View view = findViewById(R.id.tvOnMyWayDestination);
        if (view != null) {
            view.setVisibility(tracking ? View.VISIBLE : View.GONE);
        }
    }

    /** The photo taken on the way and whether it reached the server. */
    public void onImageReceived(Intent intent) {
        boolean sent = intent.getBooleanExtra("SENT", false);
        ImageView photo = findViewById(R.id.ivOnMyWayPhoto);
        TextView text = findViewById(R.id.tvOnMyWayPhoto);
        // An intent that arrives before the layout exists is ignored and not stored, unlike the
        // time and tracking values.
        if (photo == null) {
            return;
        }
        // The photo changes only when the send succeeded and a path is given; a failed send leaves
        // any earlier photo in place and shows the error text.
        if (sent && intent.getStringExtra("PHOTO_PATH") != null) {
            photo.setImageBitmap(BitmapFactory.decodeFile(intent.getStringExtra("PHOTO_PATH")));
            photo.setVisibility(View.VISIBLE);
        }
        text.setText(sent ? R.string.on_my_way_photo_sent : R.string.sending_image_error);
        text.setVisibility(View.VISIBLE);
    }
}
