/*
 * Shows the linking explanation for one kind of Bluetooth button, chosen by an int that
 * Factory.newInstance stores under "bluetooth_btn". onCreateView inflates the view binding,
 * registers a local broadcast receiver for the panic-button click action, reads the type and fills
 * in the explanation text. onDestroyView removes that receiver again. The binding field's getter
 * throws until onCreateView has set it.
 */
package app.ui.panic;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvatro.android.Security24.R;

import com.renvatro.android.Security24.databinding.BluetoothLinkBinding;

import kotlin.jvm.internal.Intrinsics;

public final class BluetoothLinkFragment extends Fragment {

    /**
     * Registered with the activity's LocalBroadcastManager, not system-wide, and only while a view
     * exists.
     */
    private final BroadcastReceiver receiver = new PanicButtonReceiver();

    public BluetoothLinkBinding binding;

    /**
     * Defaults to 1 when no argument is given; 3 and 4 each select a device name.
     */
    private int buttonType;

    /**
     * Type 1 leaves the layout's own text unchanged. Types 3 and 4 insert their name into
     * bt_link_explain, and any other type, such as 2, formats it with an empty name.
     */
    private void updateExplanation() {
        String deviceName = "";
        switch (this.buttonType) {
            case 3: {
                deviceName = "Garnet";
                break;
            }
            case 4: {
                deviceName = "K-Beacon";
                break;
            }
        }

        if (this.buttonType != 1) {
            String txt = this.getString(R.string.bt_link_explain, deviceName);
            TextView explanation = this.getBinding().explanation;
            explanation.setText(txt);
        }
    }

    /**
     * Throws UninitializedPropertyAccessException when called before onCreateView has set the
     * binding.
     */
    public final BluetoothLinkBinding getBinding() {
        BluetoothLinkBinding binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }

        return binding;
    }

    public final void setBinding(BluetoothLinkBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "<set-?>");
        this.binding = binding;
    }

    public static final class Factory {
        /**
         * The key must match the one onCreateView reads; for example, newInstance(3) later shows
         * the explanation with the first device name.
         */
        public final BluetoothLinkFragment newInstance(int buttonType) {
            Bundle args = new Bundle();
            BluetoothLinkFragment fragment = new BluetoothLinkFragment();
            args.putInt("bluetooth_btn", buttonType);
            fragment.setArguments(args);
            return fragment;
        }

        private Factory() {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        Log.d(TAG, "onCreate");
        BluetoothLinkBinding inflated = BluetoothLinkBinding.inflate(inflater, container, false);
        Intrinsics.checkNotNullExpressionValue(inflated, "inflate(inflater, container, false)");
        this.setBinding(inflated);
        FragmentActivity host = this.getActivity();
        if (host != null) {
            // Skipped when the fragment has no activity, and onDestroyView then skips
            // unregistering as well.
            LocalBroadcastManager.getInstance(host).registerReceiver(this.receiver, new IntentFilter("PANIC_BUTTON_CLIKED"));
        }

        Bundle args = this.getArguments();
        // A missing bundle and a missing key both fall back to 1.
        this.buttonType = args != null ? args.getInt("bluetooth_btn", 1) : 1;
        // Runs after setBinding because updateExplanation reads the binding.
        this.updateExplanation();
        RelativeLayout root = this.getBinding().getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "binding.root");
        return root;
    }

    /** Undoes the registration made in onCreateView, so a new view registers the receiver only once. */
    @Override
    public void onDestroyView() {
        FragmentActivity host = this.getActivity();
        if (host != null) {
            LocalBroadcastManager.getInstance(host).unregisterReceiver(this.receiver);
        }
        super.onDestroyView();
    }

    private static final String TAG = BluetoothLinkFragment.class.getSimpleName();

    /**
     * The shared factory; its constructor is private, so this is the only way to reach
     * newInstance.
     */
    public static final BluetoothLinkFragment.Factory Companion = new BluetoothLinkFragment.Factory();
}
