/*
 * A Fragment that runs a Bluetooth button test screen. While it is shown it marks the test as
 * active in app preferences and shows instructions chosen by the configured button type. It also
 * listens through LocalBroadcastManager for three click actions. On any of them it marks the test
 * active again and swaps the simulation image to the success drawable; the VALRT action also sets
 * ValrtService.testConfirmed. The close button and onDestroy both clear the flag and testConfirmed
 * and unregister the receiver.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

public final class TestButtonActivity extends Fragment {
    private final String TAG = TestButtonActivity.class.getSimpleName();

    private ImageView closeButton;
    private ImageView simulationButton;
    private TextView instructionsText;
    private IntentFilter intentFilter;
    private int testType;

    /**
     * A null or unlisted action returns early, so the success icon changes only for the three
     * registered actions.
     */
    private final BroadcastReceiver testReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(getLogTag(), "onReceive, action: " + intent.getAction());

            if (intent.getAction() != null && intent.getAction().equals("PANIC_BUTTON_CLIKED")) {
                setTestActive(true);

            } else if (intent.getAction() != null && intent.getAction().equals("VALRT_TEST_CLICKED")) {
                setTestActive(true);
                //confirmamos el test de Valrt
                ValrtService.testConfirmed = true;

            } else if (intent.getAction() != null && intent.getAction().equals("BT_TEST_CLICKED")) {
                setTestActive(true);

            } else {
                return;
            }

            showSimulationIcon();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.config_bt_test_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG, "onCreate");
        RenvaTroApplication.getAppPreferences().setLanguage(RenvaTroApplication.getAppPreferences().getLanguage());
        loadTestType();
        // The test flag is set before the receiver is registered, so it is already active when the
        // first click broadcast arrives.
        setTestActive(true);
        bindViews(view);

        // Builds intentFilter. onViewCreated runs before onResume, so onResume always finds it set
        // when it copies the filter.
        registerTestReceiver();
    }

    public final String getLogTag() {
        return TAG;
    }

    @Override
    public void onDestroy() {
        setTestActive(false);
        // Cleanup repeats what the close button does, so leaving by any route clears the flag and
        // the confirmation.
        ValrtService.testConfirmed = false;
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(testReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Copies the filter built in registerTestReceiver; this relies on onViewCreated having run
        // first.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(testReceiver, new IntentFilter(intentFilter));
        super.onResume();
    }


    private final void bindViews(View view) {
        this.simulationButton = view.findViewById(R.id.buttonSimulationTest);
        this.closeButton = view.findViewById(R.id.btnCerrar);
        this.instructionsText = view.findViewById(R.id.textViewExplicacionPair);
        showInstructions();

        closeButton.setOnClickListener(v -> onCloseClick(this, v));

    }

    /**
     * Static, with the fragment passed in explicitly, so it acts on the fragment whose view
     * registered the listener.
     */
    private static final void onCloseClick(TestButtonActivity fragment, View view) {
        fragment.setTestActive(false);
        ValrtService.testConfirmed = false;
        LocalBroadcastManager.getInstance(fragment.requireContext()).unregisterReceiver(fragment.testReceiver);
        // Popping the back stack returns to the previous screen after the flag and receiver have
        // been cleared.
        fragment.getParentFragmentManager().popBackStack();
    }

    private final void loadTestType() {
        // The button type is read once, before bindViews uses it to pick the instructions.
        testType = RenvaTroApplication.getSettings().getBtButtonType();
    }

    private final void showInstructions() {
        // Type 1 gets the standard instructions and types 2 to 4 get the VALRT instructions; any
        // other type keeps the layout's text.
        if (testType == 1) {
            instructionsText.setText(getResources().getString(R.string.bt_btn_test_instructions));
        } else if (testType == 2 || testType == 3 || testType == 4) {
            instructionsText.setText(getResources().getString(R.string.bt_btn_valrt_test_instructions));
        }

    }

    private final void registerTestReceiver() {
        this.intentFilter = new IntentFilter();
        intentFilter.addAction("PANIC_BUTTON_CLIKED");
        intentFilter.addAction("VALRT_TEST_CLICKED");
        intentFilter.addAction("BT_TEST_CLICKED");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(testReceiver, new IntentFilter(intentFilter));
    }

    /**
     *  Utilities
     **/

    private final void setTestActive(boolean active) {
        // Persists the flag in app preferences so that it holds outside this fragment.
        RenvaTroApplication.getAppPreferences().setBtTestActive(active);
    }

    private final void showSimulationIcon() {
        // Shows the success image for the test that was just received.
        simulationButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_asistente_tb_exito));
    }
}
