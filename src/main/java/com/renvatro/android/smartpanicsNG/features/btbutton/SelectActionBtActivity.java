/*
 * Lets the user choose which enabled alarm (panic, fire or assistance) a paired Bluetooth button
 * should trigger, and registers that choice with the server. onCreate binds the views, then builds
 * the alarm list from app settings and BtPreferences, fills the spinner and preselects the alarm
 * already bound to the button. The finish button maps the chosen alarm's type code to an
 * AlarmTypes action and passes it to associateAction. That method creates a server action when no
 * action id is stored and updates the stored one otherwise. A response with a non-empty "Id" saves
 * the id and action and finishes with result 201; closing or going back finishes with 202, both
 * carrying the launch intent.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.ArrayList;
import java.util.List;

import app.device.AlarmTypes;
import app.device.DeviceUtils;

import callback.LogCallback;

import prefs.BtPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;

import api.ActionApi;
import api.ActionApiImpl;

import alarms.AlarmItem;

public class SelectActionBtActivity extends BaseActivity {
    static final String TAG = "SelectActionBtActivity";
    /**
     * Holds one entry per enabled alarm, built in the same order as alarmNames, so a spinner
     * position indexes both lists.
     */
    List<AlarmItem> alarms;
    List<String> alarmNames;
    /**
     * These three states stay -1 until loadAlarmList reads them from settings; a state of 0 or 2
     * leaves that alarm out of the list.
     */
    int panicAlarmState = -1;
    int assistanceAlarmState = -1;
    int fireAlarmState = -1;
    private Spinner spinner;
    private CardView finishButton;
    /**
     * Captured in bindViews and returned as the result data for both 201 and 202.
     */
    private Intent launchIntent;
    private ImageView closeButton;

    /**
     * Sends the server host, the port parsed with Integer.parseInt, the button address, the
     * action, the button name and the IMEI; a non-numeric port string makes parseInt throw before
     * any request is made.
     */
    private void associateAction(String action) {
        if (progressDialog != null) {
            progressDialog.show();
        }

        ActionApi actionService = new ActionApiImpl();

        // An empty stored id means no action is registered for this button yet, so one is created
        // instead of updated.
        if (BtPreferences.getActionId().equals("")) {
            actionService.createAction(new LogCallback() {
                @Override
                public void onSuccess(Object result) {
                    // The result is cast to String and parsed as JSON; only a response whose "Id"
                    // field is non-empty counts as success.
                    if (result != null && !result.equals("")) {
                        try {
                            // JSONObject.getString throws JSONException when "Id" is missing,
                            // which lands in the catch below and hides the dialog without a toast.
                            JSONObject object = new JSONObject((String) result);
                            String mId = object.getString("Id");
                            if (mId != null && !mId.equals("")) {

                                // Only the create path sets the assigned flag; loadAlarmList reads
                                // it together with the stored action to decide which alarm to
                                // preselect.
                                BtPreferences.setActionAssigned(true);
                                BtPreferences.setActionId(mId);
                                BtPreferences.setAction(action);

                                Toast.makeText(SelectActionBtActivity.this, getString(R.string.bt_success), Toast.LENGTH_SHORT).show();
                                // The result is set before finish so the caller receives 201 with
                                // the launch intent.
                                setResult(201, getResultIntent(SelectActionBtActivity.this));
                                progressDialog.dismiss();
                                finish();
                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(SelectActionBtActivity.this, "Hubo un problema al asociar la acción. Por favor, reintente.", Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            progressDialog.hide();
                            e.printStackTrace();
                        }

                    } else {
                        progressDialog.hide();
                        Toast.makeText(SelectActionBtActivity.this, "Hubo un problema al asociar la acción. Por favor, reintente.", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError() {

                }
            }, RenvaTroApplication.getServerConfig().getHost(),
                    Integer.parseInt(RenvaTroApplication.getServerConfig().getPort()),
                    BtPreferences.getButtonAddress(),
                    action,
                    BtPreferences.getButtonName(),
                    DeviceUtils.getImei(this),
                    "");

        } else {
            // The update path sends the stored action id first, so the server changes the existing
            // action instead of adding another.
            actionService.updateAction(new LogCallback() {
                @Override
                public void onSuccess(Object result) {
                    if (result != null && !result.equals("")) {
                        try {
                            JSONObject obj = new JSONObject((String) result);
                            // The inner catch reports a missing "Id" with the retry toast, while
                            // the outer catch covers a failed parse or cast and only dismisses the
                            // dialog.
                            try {
                                String mId = obj.getString("Id");
                                if (mId != null && !mId.equals("")) {
                                    // The id returned by the update replaces the stored one.
                                    BtPreferences.setActionId(mId);
                                    BtPreferences.setAction(action);

                                    setResult(201, getResultIntent(SelectActionBtActivity.this));
                                    progressDialog.dismiss();
                                    finish();
                                } else {
                                    progressDialog.dismiss();
                                    Toast.makeText(SelectActionBtActivity.this, "Hubo un problema al asociar la acción. Por favor, reintente.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                progressDialog.dismiss();
                                Toast.makeText(SelectActionBtActivity.this, "Hubo un problema al asociar la acción. Por favor, reintente.", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(SelectActionBtActivity.this, "Hubo un problema al asociar la acción. Por favor, reintente.", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError() {

                }
            }, RenvaTroApplication.getServerConfig().getHost(),
                    Integer.parseInt(RenvaTroApplication.getServerConfig().getPort()),
                    BtPreferences.getActionId(),
                    BtPreferences.getButtonAddress(),
                    action,
                    BtPreferences.getButtonName(),
                    DeviceUtils.getImei(this),
                    "");
        }
    }

    /**
     * Returns the intent captured in bindViews, so it is null if called before bindViews has run.
     */
    static Intent getResultIntent(SelectActionBtActivity s) {
        return s.launchIntent;
    }

    /**
     * Click Listeners
     **/

    private void onFinishClick(View v) {
        // With no alarm listed there is nothing to choose, so it returns. The spinner position is
        // used directly as an index into alarms.
        String action = null;
        if (alarms.isEmpty())
            return;

        // Type codes 1, 2 and 3 are the ones loadAlarmList assigns; any other code returns without
        // sending a request.
        switch (alarms.get(this.spinner.getSelectedItemPosition()).getType()) {
            case 1: // PANICO
                action = AlarmTypes.PANIC;
                break;
            case 2: // FUEGO
                action = AlarmTypes.FIRE;
                break;
            case 3: // ASISTENCIA
                action = AlarmTypes.ASSISTANCE;
                break;
            default:
                return;
        }

        associateAction(action);

    }

    private void onCloseClick(View v) {
        // 202 tells the caller that the screen was closed without associating an action.
        setResult(202, launchIntent);
        finish();
    }

    /**
     * The adapter is built over alarmNames. The loop selects every alarm flagged as selected, so
     * the last flagged one stays selected; with no flag the spinner keeps its default first
     * position.
     */
    public void populateSpinner() {
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, alarmNames);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        this.spinner.setAdapter(spinnerAdapter);

        for (int i = 0; i < alarms.size(); i++) {
            if (alarms.get(i).isSelected()) {
                this.spinner.setSelection(i);
            }
        }

    }

    @Override
    protected void bindViews() {
        this.spinner = findViewById(R.id.sAlarmas);
        this.finishButton = findViewById(R.id.btnFinish);
        this.finishButton.setOnClickListener((v -> onFinishClick(v)));
        // Stored here so it is already set before any click can return a result.
        this.launchIntent = getIntent();

        this.closeButton = findViewById(R.id.btnCerrar);
        this.closeButton.setOnClickListener((v -> onCloseClick(v)));
    }

    /**
     * Rebuilds both lists from the current settings. When a stored action exists, the matching
     * alarm keeps its state and is flagged selected, and every other listed alarm gets state 2.
     * Example: stored action FIRE with panic state 1 and fire state 1 gives a panic item with
     * state 2, unselected, and a fire item with state 1, selected.
     */
    public void loadAlarmList() {

        String btAction = null;
        this.panicAlarmState = RenvaTroApplication.getSettings().getPanicAlarmState();
        this.assistanceAlarmState = RenvaTroApplication.getSettings().getAssistanceAlarmState();
        this.fireAlarmState = RenvaTroApplication.getSettings().getFireAlarmState();

        // A stored action is used only when the assigned flag is set and the action string is
        // non-empty.
        if (BtPreferences.isActionAssigned() && !BtPreferences.getAction().equals("")) {
            btAction = BtPreferences.getAction();
        }

        // alarms is cleared in place, while alarmNames is replaced by a new list that
        // populateSpinner hands to a fresh adapter.
        alarms.clear();
        alarmNames = new ArrayList<>();

        if (panicAlarmState != 0 && panicAlarmState != 2) {
            AlarmItem panicAlarm;
            boolean selected = false;
            int storedState = panicAlarmState;

            if (btAction != null) {
                if (btAction.equals(AlarmTypes.PANIC)) {
                    storedState = panicAlarmState;
                    selected = true;
                } else {
                    storedState = 2;
                }
            }

            panicAlarm = new AlarmItem(
                    1, getString(R.string.panic),
                    R.drawable.ic_boton_de_panico,
                    getResources().getColor(R.color.alarm_panico),
                    storedState, selected);

            alarms.add(panicAlarm);
            alarmNames.add(getString(R.string.panic));
        }

        if (fireAlarmState != 0 && fireAlarmState != 2) {
            AlarmItem fireAlarm;
            // A custom fire name is shown upper-cased with the edited-name icon; an empty name
            // falls back to the default string and fire icon.
            String fireName = RenvaTroApplication.getSettings().getFireAlarmName().toUpperCase();
            boolean selected = false;
            int storedState = fireAlarmState;

            if (btAction != null) {
                if (btAction.equals(AlarmTypes.FIRE)) {
                    storedState = fireAlarmState;
                    selected = true;
                } else {
                    storedState = 2;
                }
            }

            if (!fireName.equals("")) {
                fireAlarm = new AlarmItem(
                        2, fireName,
                        R.drawable.alarm_name_edited,
                        getResources().getColor(R.color.alarm_fuego),
                        storedState, selected);

                // The name goes into alarmNames in the same branch that builds the item, keeping
                // both lists aligned.
                this.alarmNames.add(fireName);
            } else {
                fireAlarm = new AlarmItem(
                        2, getString(R.string.fire),
                        R.drawable.ic_boton_de_fuego,
                        getResources().getColor(R.color.alarm_fuego),
                        storedState, selected);

                alarmNames.add(getString(R.string.fire));
            }

            alarms.add(fireAlarm);
        }

        if (assistanceAlarmState != 0 && assistanceAlarmState != 2) {
            AlarmItem assistanceAlarm;
            int storedState = assistanceAlarmState;
            // Follows the same custom-name rule as the fire alarm, with type code 3.
            String assistanceName = RenvaTroApplication.getSettings().getAssistanceAlarmName().toUpperCase();
            boolean selected = false;
            if (btAction != null) {
                if (btAction.equals(AlarmTypes.ASSISTANCE)) {
                    storedState = assistanceAlarmState;
                    selected = true;
                } else {
                    storedState = 2;
                }
            }

            if (!assistanceName.equals("")) {
                assistanceAlarm = new AlarmItem(
                        3, assistanceName,
                        R.drawable.alarm_name_edited,
                        getResources().getColor(R.color.alarm_asistencia),
                        storedState, selected);

                this.alarmNames.add(assistanceName);
            } else {
                assistanceAlarm = new AlarmItem(
                        3, getString(R.string.assistance),
                        R.drawable.ic_boton_de_asistencia,
                        getResources().getColor(R.color.alarm_asistencia),
                        storedState, selected);

                alarmNames.add(getString(R.string.assistance));
            }

            alarms.add(assistanceAlarm);
        }
        // Called last, because the spinner needs both lists complete to set its adapter and
        // selection.
        populateSpinner();
    }

    @Override
    public void onBackPressed() {
        // Result code 202 here matches the close button. It is set before super finishes the
        // activity, or the caller would get a cancelled result instead.
        setResult(202, launchIntent);
        super.onBackPressed();
        // Dismissing here keeps a request still in progress from leaving its dialog on a finishing
        // activity.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        finish();
    }


    /**
     * Activity functions
     **/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Re-applies the stored language setting before the layout is inflated.
        RenvaTroApplication.getAppPreferences().setLanguage(RenvaTroApplication.getAppPreferences().getLanguage());
        setContentView(R.layout.config_bt_select_action_activity);
        // Must exist before loadAlarmList, because it clears it rather than creating
        // it.
        alarms = new ArrayList<>();
        // Creates the dialog before any click can reach associateAction, whose callbacks dismiss
        // it without a null check.
        initProgressDialog();
        // Runs before loadAlarmList because populateSpinner needs the spinner bound.
        bindViews();
        loadAlarmList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still showing when the activity is destroyed mid-request.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }
}
