/*
 * Lists Bluetooth beacons in a RecyclerView and drives the panel of a parent
 * ButtonFeatureFragment. Beacons arrive as EventBus events on a background thread and are passed
 * to the main thread, where the adapter adds them. Tapping a beacon shows the parent's panel and
 * posts a BeaconEvent. A Bluetooth state receiver hides the panel once the adapter turns on,
 * unless the application reports Bluetooth as locked. EventBus and the receiver are registered in
 * onStart and removed in onStop, after onViewCreated has built the list.
 */
package app.ui.panic;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.btbutton.ButtonFeatureFragment;

import app.device.ReceiverRegistrar;

import adapters.BeaconAdapter;
import beacons.Beacon;
import com.renvatro.android.Security24.databinding.ButtonListBinding;
import events.BeaconEvent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class ButtonListFragment extends Fragment {
    public static final ButtonListFragment.Factory Companion = new ButtonListFragment.Factory();

    private static final String TAG = ButtonListFragment.class.getSimpleName();

    /**
     * Set in setupList from the binding; its getter throws until then.
     */
    public RecyclerView rvButtons;
    /**
     * Created in setupList with an empty list and filled only through updateBeacon.
     */
    private BeaconAdapter adapter;
    public ButtonListBinding binding;

    // Hides the parent's panel once Bluetooth has been switched on
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intrinsics.checkNotNullParameter(intent, "intent");
            String action = intent.getAction();
            // A missing state extra defaults to ERROR, so only an actual change to STATE_ON
            // passes; turning off and turning on in progress are ignored.
            if (action != null && Intrinsics.areEqual(action, BluetoothAdapter.ACTION_STATE_CHANGED) &&
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                // The lock is checked on the application singleton each time a broadcast arrives.
                if (!RenvaTroApplication.getInstance().isBluetoothLocked()) {
                    ButtonListFragment.this.hideBtPanel();
                }
            }
        }
    };

    /**
     * Must run after onCreateView has set the binding; it wires a vertical layout and an adapter
     * whose tap callback is the Function1 below.
     */
    private void setupList() {
        RecyclerView list = this.getBinding().list;
        Intrinsics.checkNotNullExpressionValue(list, "binding.list");
        setRvButtons(list);

        getRvButtons().setLayoutManager(new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false));
        Context context = this.requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
        Function1 callback = new Function1() {
            // Kotlin function bridge that casts the argument to Beacon and returns Unit, as
            // Function1 requires.
            public Object invoke(Object p1) {
                this.onBeacon((Beacon) p1);
                return Unit.INSTANCE;
            }

            public final void onBeacon(Beacon beacon) {
                Intrinsics.checkNotNullParameter(beacon, "beacon");
                // The panel is opened first, then the chosen beacon is posted to EventBus for
                // other subscribers.
                showBtPanel();
                EventBus.getDefault().post(new BeaconEvent(beacon));
            }
        };
        this.adapter = new BeaconAdapter(new ArrayList<>(), context, callback);
        getRvButtons().setAdapter(this.adapter);
    }

    /**
     * Static so the UI-thread lambda in onEvent can reach the adapter; throws if setupList has not
     * created it yet.
     */
    private static final void updateBeacon(ButtonListFragment fragment, Beacon beacon) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Intrinsics.checkNotNullParameter(beacon, "$beacon");
        BeaconAdapter adapter = fragment.adapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
        }
        adapter.addBeacon(beacon);
    }

    private void showBtPanel() {
        Fragment parent = this.getParentFragment();
        // With no parent, or a parent of any other type, this does nothing.
        ButtonFeatureFragment buttonsFeature = parent instanceof ButtonFeatureFragment ? (ButtonFeatureFragment) parent : null;
        if (buttonsFeature != null) {
            buttonsFeature.showPanel();
        }
    }

    private void hideBtPanel() {
        Fragment parent = this.getParentFragment();
        ButtonFeatureFragment buttonsFeature = parent instanceof ButtonFeatureFragment ? (ButtonFeatureFragment) parent : null;
        if (buttonsFeature != null) {
            buttonsFeature.hidePanel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onViewCreated, so the adapter exists before any beacon event can be
        // delivered.
        EventBus.getDefault().register(this);
        Context context = this.getContext();
        if (context != null) {
            // Paired with the unregister in onStop, so the receiver is active only between onStart
            // and onStop.
            ReceiverRegistrar.INSTANCE.register(context, this.bluetoothStateReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), true);
        }
    }

    @Override
    public void onStop() {
        // Events and broadcasts stop before super.onStop marks the fragment as stopped.
        EventBus.getDefault().unregister(this);
        Context context = this.getContext();
        if (context != null) {
            context.unregisterReceiver(this.bluetoothStateReceiver);
        }

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        setupList();
        // The list starts with the panel hidden; it opens only after a beacon tap.
        this.hideBtPanel();
    }

    /**
     * Throws UninitializedPropertyAccessException when called before onCreateView.
     */
    public final ButtonListBinding getBinding() {
        ButtonListBinding binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }

        return binding;
    }

    public final RecyclerView getRvButtons() {
        RecyclerView rvButtons = this.rvButtons;
        if (rvButtons == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rvButtons");
        }

        return rvButtons;
    }

    public final void setBinding(ButtonListBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "<set-?>");
        this.binding = binding;
    }

    public final void setRvButtons(RecyclerView rvButtons) {
        Intrinsics.checkNotNullParameter(rvButtons, "<set-?>");
        this.rvButtons = rvButtons;
    }

    public static final class Factory {
        /**
         * No arguments are needed; the empty bundle still makes getArguments non-null.
         */
        public final ButtonListFragment newInstance() {
            Bundle args = new Bundle();
            ButtonListFragment fragment = new ButtonListFragment();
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
        ButtonListBinding inflated = ButtonListBinding.inflate(inflater, container, false);
        Intrinsics.checkNotNullExpressionValue(inflated, "inflate(inflater, container, false)");
        this.setBinding(inflated);
        RelativeLayout root = this.getBinding().getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "binding.root");
        return root;
    }

    /**
     * ASYNC delivers each event on an EventBus background thread, so the adapter change is posted
     * to the UI thread below.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public final void onEvent(Beacon beacon) {
        Intrinsics.checkNotNullParameter(beacon, "beacon");
        Log.d(ButtonFeatureFragment.Companion.getTag(), "Event bus en ButtonList Fragment: " + beacon.getAddress());
        Activity activity = this.getActivity();
        // If the fragment is detached, the beacon is dropped and not queued.
        if (activity != null) {
            activity.runOnUiThread(() -> {
                updateBeacon(this, beacon);
            });
        }

    }
}
