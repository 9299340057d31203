/*
 * Runs the alarm settings screen. onCreateView inflates the layout, reads the power-button flag
 * and fills the sound list. bindViews then loads each control from the application's stored
 * settings, and setupListeners attaches the handlers that act at once. Most choices are written
 * back only when the accept button calls saveAlarmSettings. The shake switch and sensitivity
 * radios instead write to default SharedPreferences and the static shake threshold right away, and
 * a power-button change saves every control. Sound previews share one MediaPlayer field that the
 * completion listener clears, and the resumed flag limits the SMS alert to changes made after
 * onResume.
 */
package com.renvatro.android.smartpanicsNG.features.settings.myalarms;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.AlarmSettings;
import com.renvatro.android.smartpanicsNG.domain.RepeatOption;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import adapter.RepeatOptionAdapter;
import app.device.Auth;

public class SettingsMyAlarmsFragment extends Fragment {
    /**
     * Sound names for the delay spinner, in spinner order. Index 0 is the no-sound label. Each
     * other entry, lowercased, is looked up as a raw resource name when previewed.
     */
    ArrayList<String> mylist = new ArrayList<>();
    /**
     * Set by findSoundIndex at bind time and by every spinner selection. saveAlarmSettings stores
     * it in the new AlarmSettings.
     */
    private String selectedSound;
    private AlertDialog smsAlertDialog;
    private ImageView closeBtn;
    private CardView acceptBtn;
    private TextView timerLabel;
    private AppCompatSeekBar seekBarTimer;
    private SwitchCompat  sosOnPowerSwitch;
    private Switch shakeSwitch;
    private RadioGroup radioGroupShake;
    private RadioButton shakeRadioButton1;
    private RadioButton shakeRadioButton2;
    private RadioButton shakeRadioButton3;
    /**
     * Holds "BAJA", "MEDIA" or "ALTA", always set together with the matching static threshold of
     * 16, 10 or 4.
     */
    public String nivelDeSensibilidadShake;
    /**
     * Gates enableShakeSensor: the listener is registered only while this is true.
     */
    private boolean activarDesactivarShake;
    /**
     * 1 or 0, loaded in onCreateView before bindViews reads it. onSosOnPowerChanged compares
     * against it so repeated checks of the same state do nothing.
     */
    private int statusButtonPowerOn;
    private Spinner spinnerDemoradoAlarma;
    private SwitchCompat  checkBackground;
    private NumberPicker numpickerHoras;
    private NumberPicker numpickerMinutos;
    private SwitchCompat  smsBackupCheckbox;
    private SwitchCompat  checkBackgroundSosDelay;
    private SwitchCompat  checkSound;
    private Spinner spinnerForRepeatSound;
    private LinearLayout layoutRepeticionAlarma;
    /**
     * Positions match the repeat spinner's rows, so saveAlarmSettings can read a delay by the
     * selected position.
     */
    private List<RepeatOption> repeatOptions;
    // Skips playing a sound for the spinner's initial selection
    private boolean ready = true;
    /**
     * Attached to every preview player that playSoundResource creates.
     */
    MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Releasing and dropping the player after completion means the next preview does not
            // stop a player that has already finished.
            mp.release();
            mediaPlayer = null;
            System.gc();
        }
    };

    /**
     * False from onCreateView until onResume. It separates programmatic check changes from user
     * taps.
     */
    private boolean resumed = false;

    /**
     * Built lazily on the first qualifying SMS-backup check, then the same dialog is reused. The
     * single button only dismisses it.
     */
    private void createAlert(){
        smsAlertDialog =  new AlertDialog.Builder(
                requireContext())
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.alert_send_sms_android))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    public SettingsMyAlarmsFragment() {
    }

    /**
     * Expects populateSoundNames and the statusButtonPowerOn load to have run, because the sound
     * spinner and the power switch read them here.
     */
    protected void bindViews(View view){

        acceptBtn = view.findViewById(R.id.btnAccept);
        closeBtn = view.findViewById(R.id.btnCerrar);
        timerLabel = view.findViewById(R.id.labelTime);
        seekBarTimer = view.findViewById(R.id.seekBarTimer);
        // The timer is stored in milliseconds and shown in whole seconds. For example, 15000 gives
        // progress 15 and label "15", and 15500 also gives 15 through integer division.
        seekBarTimer.setProgress(RenvaTroApplication.getSettings().getTimerMillis() / 1000);
        timerLabel.setText(String.valueOf(((RenvaTroApplication.getSettings().getTimerMillis()/1000))));
        seekBarTimer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the bar live. The value is only stored when accept calls
                // saveAlarmSettings.
                timerLabel.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        acceptBtn.setOnClickListener(vista -> onAcceptClicked(vista));
        closeBtn.setOnClickListener(vista -> onCloseClicked(vista));

        smsBackupCheckbox = view.findViewById(R.id.checkSMSBackup);
        // Only the value 1 counts as on. Any other value leaves the switch unchecked.
        if(RenvaTroApplication.getInstance().getSmsBackup() == 1) { smsBackupCheckbox.setChecked(true); } else { smsBackupCheckbox.setChecked(false); }
        smsBackupCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onSmsBackupChanged(buttonView, isChecked));

        //Appcompat
        checkBackground = view.findViewById(R.id.checkBackground);
        // This switch has no listener. Its state is read only in saveAlarmSettings.
        if(RenvaTroApplication.getSettings().getSosBackground() == 1) { checkBackground.setChecked(true); }
        else { checkBackground.setChecked(false); }

        //Appcompat
        checkSound = view.findViewById(R.id.checkSound);
        if(RenvaTroApplication.getSettings().getAlarmSound() == 1) { checkSound.setChecked(true); } else { checkSound.setChecked(false); }
        checkSound.setOnCheckedChangeListener((buttonView, isChecked) -> onSoundSwitchChanged(buttonView, isChecked));

        sosOnPowerSwitch = view.findViewById(R.id.checkSosOnPowerButton);
       //AppCompat
        if(statusButtonPowerOn==1) {
            sosOnPowerSwitch.setChecked(true);
        } else {
            sosOnPowerSwitch.setChecked(false);
        }
        shakeSwitch = view.findViewById(R.id.switchShake);
        shakeSwitch.setTextColor(Color.parseColor(getString(R.string.text_color)));
        radioGroupShake = view.findViewById(R.id.radioGroupShake);
        shakeRadioButton1 = view.findViewById(R.id.shakeRadioButton1);
        shakeRadioButton1.setTextColor(Color.parseColor(getString(R.string.text_color)));
        shakeRadioButton2 = view.findViewById(R.id.shakeRadioButton2);
        shakeRadioButton2.setTextColor(Color.parseColor(getString(R.string.text_color)));
        shakeRadioButton3 = view.findViewById(R.id.shakeRadioButton3);
        shakeRadioButton3.setTextColor(Color.parseColor(getString(R.string.text_color)));

        // Shake state lives in default SharedPreferences under "shakeActivado" and three
        // sensitivity keys, not in the application settings object.
        SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        if(preferencias.getBoolean("shakeActivado", false)){
            activarDesactivarShake = true;
            shakeSwitch.setChecked(true);
            radioGroupShake.setVisibility(View.VISIBLE);
            shakeSwitch.setText(R.string.shake_activado);
            // Sensitivity is the first key found true in the order Baja, Media, Alta, and each key
            // defaults to true when absent. With nothing stored, that gives BAJA and 16. With Baja
            // false and Media true it gives MEDIA and 10. If all three are false, no radio is
            // checked and the threshold keeps its previous value.
            if (preferencias.getBoolean("sensibilidadBaja", true))
                {radioGroupShake.check(R.id.shakeRadioButton3);
                nivelDeSensibilidadShake="BAJA";
                RenvaTroApplication.shakeThreshold=16;}
            else if (preferencias.getBoolean("sensibilidadMedia", true))
                {radioGroupShake.check(R.id.shakeRadioButton2);
                nivelDeSensibilidadShake="MEDIA";
                RenvaTroApplication.shakeThreshold=10;}
            else if (preferencias.getBoolean("sensibilidadAlta", true))
                {radioGroupShake.check(R.id.shakeRadioButton1);
                nivelDeSensibilidadShake="ALTA";
                RenvaTroApplication.shakeThreshold=4;}
            // The flag was set just above, so the accelerometer listener is registered here.
            enableShakeSensor();
        } else {
            // The disabled branch still loads the radio choice and threshold, so turning the
            // switch on later starts with the saved sensitivity.
            activarDesactivarShake = false;
            shakeSwitch.setChecked(false);
            radioGroupShake.setVisibility(View.GONE);
            shakeSwitch.setText(R.string.shake_desactivado);
            if (preferencias.getBoolean("sensibilidadBaja", true))
            {radioGroupShake.check(R.id.shakeRadioButton3);
                nivelDeSensibilidadShake="BAJA";
                RenvaTroApplication.shakeThreshold=16;}
            else if (preferencias.getBoolean("sensibilidadMedia", true))
            {radioGroupShake.check(R.id.shakeRadioButton2);
                nivelDeSensibilidadShake="MEDIA";
                RenvaTroApplication.shakeThreshold=10;}
            else if (preferencias.getBoolean("sensibilidadAlta", true))
            {radioGroupShake.check(R.id.shakeRadioButton1);
                nivelDeSensibilidadShake="ALTA";
                RenvaTroApplication.shakeThreshold=4;}
        }

        numpickerHoras = view.findViewById(R.id.act_settings_my_alarm_numpick_hours);
        tintPicker(numpickerHoras, Color.parseColor(getString(R.string.text_color)));
        numpickerMinutos = view.findViewById(R.id.act_settings_my_alarm_numpick_minutes);
        tintPicker(numpickerMinutos, Color.parseColor(getString(R.string.text_color)));
        // Six hours is the cap. Choosing 6 forces the minutes to 0 and disables them, so the
        // longest delay is 6:00, or 360 minutes.
        numpickerHoras.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (newVal == 6) {
                    numpickerMinutos.setValue(0);
                    numpickerMinutos.setEnabled(false);
                } else numpickerMinutos.setEnabled(true);
            }
        });

        numpickerHoras.setMinValue(0);
        numpickerHoras.setMaxValue(6);

        numpickerMinutos.setMinValue(0);
        numpickerMinutos.setMaxValue(59);
        // Pads minutes to two digits, for example 5 shows as "05".
        numpickerMinutos.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format("%02d", i);
            }
        });

        spinnerDemoradoAlarma = view.findViewById(R.id.spinnerTimerDemorado);

        checkBackgroundSosDelay = view.findViewById(R.id.checkBackgroundSosDelay);

        // Without saved alarm settings, the pickers and the delay-background switch keep their
        // state from the inflated layout.
        if(RenvaTroApplication.getSettings().getAlarmSettings() != null) {
            AlarmSettings alarmSettings = RenvaTroApplication.getSettings().getAlarmSettings();
            int hours = 0;
            int minutes = 30;

            if (alarmSettings != null) {
                // The value is treated as total minutes. For example, 90 gives 1 hour and 30
                // minutes. 400 gives 6 hours and 40 minutes, and the 40 is then reset to 0 below.
                int totalMinutes = alarmSettings.getSecons();
                hours = totalMinutes / 60;
                minutes = totalMinutes % 60;
            }
            numpickerHoras.setValue(hours);
            // setValue does not fire the value-change listener, so the 6-hour rule is applied here
            // by hand.
            if (hours == 6) {
                minutes = 0;
                numpickerMinutos.setEnabled(false);
            }
            numpickerMinutos.setValue(minutes);

            if (RenvaTroApplication.getSettings().getAlarmSettings().getBackground() == 1) {
                checkBackgroundSosDelay.setChecked(true);
            } else {
                checkBackgroundSosDelay.setChecked(false);
            }
        }

        ArrayAdapter adapter = new ArrayAdapter<String>(this.requireContext(), R.layout.spinner_item, mylist);
        adapter.setDropDownViewResource(R.layout.spinner_item);

        spinnerDemoradoAlarma.setAdapter(adapter);
        // This initial selection triggers onItemSelected, and the ready flag keeps that first
        // callback from playing a preview.
        spinnerDemoradoAlarma.setSelection(findSoundIndex());

        spinnerDemoradoAlarma.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // selectedSound follows every selection, including ones that play nothing.
                selectedSound = mylist.get(position);
                Log.i("SmartPanics", "Seleccionado " + selectedSound);
                // Position 0 is the no-sound label, so it never plays. Any other position plays
                // once the first callback has cleared ready. For example, a saved sound at index 3
                // is selected silently, and a later pick of index 5 plays.
                if(ready || position == 0) ready = false;
                else playSoundResource(selectedSound);
            }


            @Override

            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        repeatOptions = new ArrayList<>();
        layoutRepeticionAlarma = view.findViewById(R.id.layoutRepeticionAlarma);
        spinnerForRepeatSound = view.findViewById(R.id.spinnerRepeticionAlarma);

        // Delay values are minutes: 0, 1, 2, 5 and 10. Only getDelay is saved, and the label is
        // for display.
        repeatOptions.add(new RepeatOption(getString(R.string.never), 0));
        repeatOptions.add(new RepeatOption(getString(R.string.every_android) + " 1 " + getString(R.string.minute_android), 1));
        repeatOptions.add(new RepeatOption(getString(R.string.every_android) + " 2 " + getString(R.string.minutes), 2));
        repeatOptions.add(new RepeatOption(getString(R.string.every_android) + " 5 " + getString(R.string.minutes), 5));
        repeatOptions.add(new RepeatOption(getString(R.string.every_android) + " 10 " + getString(R.string.minutes), 10));

        // The repeat row is made visible only when the saved sound flag is 1. Otherwise it keeps
        // its inflated visibility until the sound switch changes.
        if(RenvaTroApplication.getSettings().getAlarmSound() == 1) layoutRepeticionAlarma.setVisibility(View.VISIBLE);

        RepeatOptionAdapter repeat = new RepeatOptionAdapter(requireActivity(), repeatOptions);
        spinnerForRepeatSound.setAdapter(repeat);
        // A saved delay of 5 maps to position 3. A delay not in the list falls back to position 0.
        spinnerForRepeatSound.setSelection(indexOfRepeatDelay(RenvaTroApplication.getSettings().getRepeatDelay()));


    }

    private MediaPlayer mediaPlayer;
    private void playSoundResource(String sonido) {
        // The display name becomes the raw resource name, for example "Good_News" becomes
        // "good_news".
        String resourceName = sonido.toLowerCase();
        int resID = getResources().getIdentifier(resourceName , "raw", requireActivity().getPackageName());
        // Stopping and releasing the previous player keeps two previews from overlapping when the
        // selection changes quickly.
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        // A fresh player is created for every preview and cleared by the shared completion
        // listener.
        mediaPlayer = MediaPlayer.create(requireContext(), resID);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setLooping(false);
        mediaPlayer.setVolume(10, 10);
        mediaPlayer.start();
    }

    /**
     * Returns the spinner position of the saved sound and sets selectedSound as a side effect.
     * indexOf gives -1 for a name not in mylist. Without saved settings, selectedSound becomes the
     * no-sound label and 0 is returned.
     */
    private int findSoundIndex(){
        int i = 0;
        if(RenvaTroApplication.getSettings().getAlarmSettings() != null) {
            selectedSound = RenvaTroApplication.getSettings().getAlarmSettings().getSound();
             i = mylist.indexOf(selectedSound);
        } else {
            selectedSound = getResources().getString(R.string.no_sound);
        }
        return i;
    }

    /**
     * Linear search for the first option with the given delay, with position 0 as the fallback.
     */
    private int indexOfRepeatDelay(int delay) {
        int position = 0;
        for (int i = 0; i < repeatOptions.size(); i++) {
            if(repeatOptions.get(i).getDelay() == delay) {
                position = i;
                break;
            }
        }
        return position;
    }
    /**
     * Adds in display order. Positions here are the spinner positions that findSoundIndex and
     * onItemSelected rely on.
     */
    private void populateSoundNames(){
        mylist.add(getResources().getString(R.string.no_sound));
        mylist.add("Bubbles");
        mylist.add("Charming_bell");
        mylist.add("Chirps");
        mylist.add("Dew_drops");
        mylist.add("Flowers");
        mylist.add("Good_News");
        mylist.add("Harmonics");
        mylist.add("Knock");
        mylist.add("On_time");
        mylist.add("Opener");
        mylist.add("Postman");
        mylist.add("Pure_Bell");
        mylist.add("Temple_bell");
        mylist.add("Tickety_tock");
        mylist.add("Whistle");
    }

    /**
     * Saves and then leaves. The close button leaves without saving, so only the changes already
     * written at once (shake preferences, power button) survive a close.
     */
    private void onAcceptClicked(View v){
        saveAlarmSettings();
        getParentFragmentManager().popBackStack();
    }

    private void onCloseClicked(View v){
        getParentFragmentManager().popBackStack();
    }

    private void onSmsBackupChanged(CompoundButton buttonView, boolean isChecked){
        // The alert appears only after onResume has set resumed. onCreateView resets it to false, so
        // checks made while the view is built never raise the dialog.
        if(isChecked && resumed) {
            // The dialog also depends on this static flag on Auth, besides the resumed check.
            if(Auth.showSmsAlert) {
                if(smsAlertDialog == null) createAlert();
                smsAlertDialog.show();
            }
        }
    }

    /**
     * Only shows or hides the repeat row. The sound flag itself is saved on accept.
     */
    private void onSoundSwitchChanged(CompoundButton buttonView, boolean isChecked){
        if(isChecked) layoutRepeticionAlarma.setVisibility(View.VISIBLE);
        else layoutRepeticionAlarma.setVisibility(View.GONE);
    }

    private void onSosOnPowerChanged(CompoundButton buttonView, boolean isChecked){
        // Acts only on a real change: it updates the field, applies the power-button setting to
        // the application and persists all current control values at once.
        if((isChecked ? 1 : 0) != statusButtonPowerOn) {
            statusButtonPowerOn = (isChecked ? 1 : 0 );
            updateSosOnPowerSetting();
            saveAlarmSettings();
        }
    }




    /**
     * Writes three groups in order: the SMS backup flag, then the alarm parameters, then a new
     * AlarmSettings. For example, a bar at 20 is stored as 20000 ms, and pickers at 1 and 15 are
     * stored as 75 minutes.
     */
    private void saveAlarmSettings(){
        if(smsBackupCheckbox.isChecked()) {
            RenvaTroApplication.getInstance().setSmsBackup(1);
        } else {
            RenvaTroApplication.getInstance().setSmsBackup(0);
        }

        int sosBackground = checkBackground.isChecked() ? 1 : 0;
        int sosdemorado = checkBackgroundSosDelay.isChecked() ? 1 : 0;
        int alarmSound = checkSound.isChecked() ? 1 : 0;

        // This screen does not edit the name. The stored name is passed back, or an empty string
        // if it is null.
        String nombreAlarma = RenvaTroApplication.getSettings().getAlarmName() != null ? RenvaTroApplication.getSettings().getAlarmName() : "";

        // The repeat delay is looked up by the spinner position in repeatOptions, so both lists
        // must stay in the same order.
        RenvaTroApplication.getInstance().saveAlarmParams(nombreAlarma, (seekBarTimer.getProgress() * 1000),
                sosBackground, alarmSound, statusButtonPowerOn,
                repeatOptions.get(spinnerForRepeatSound.getSelectedItemPosition()).getDelay());

        // Same minute unit that bindViews splits back into hours and minutes.
        int totalMinutes = (numpickerHoras.getValue() * 60) + numpickerMinutos.getValue();

        RenvaTroApplication.getInstance().setAlarmSettings(new AlarmSettings(totalMinutes, selectedSound, sosdemorado));
    }

    /**
     * Runs after bindViews, so the setChecked calls made while binding do not reach these
     * handlers.
     */
    private void setupListeners(){

        SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        //SHAKE
        shakeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i("SettingsMyAlarmsFragment", "SWITCH SHAKE PRESIONADO / VALOR: "+isChecked);
                if(isChecked){
                    activarDesactivarShake= true;
                    SharedPreferences.Editor editor = preferencias.edit();
                    editor.putBoolean("shakeActivado", true);
                    editor.apply();
                    editor.commit();
                    enableShakeSensor();
                    Log.i("SettingsMyAlarmsFragment", "Funcion SHAKE ACTIVADA");
                } else {
                    activarDesactivarShake= false;
                    SharedPreferences.Editor editor = preferencias.edit();
                    editor.putBoolean("shakeActivado", false);
                    editor.apply();
                    editor.commit();
                    disableShakeSensor();
                    Log.i("SettingsMyAlarmsFragment", "Funcion SHAKE DESACTIVADA");
                }
                // The label and the radio group are flipped from their current state rather than
                // set from isChecked. They stay in step because bindViews set both to match the
                // switch.
                if(shakeSwitch.getText()==getText(R.string.shake_activado))
                {shakeSwitch.setText(R.string.shake_desactivado);}
                else  shakeSwitch.setText(R.string.shake_activado);
                if(radioGroupShake.getVisibility()== View.VISIBLE) radioGroupShake.setVisibility((View.GONE));
                else radioGroupShake.setVisibility((View.VISIBLE));
            }
        });

        //SHAKE SENSIBILIDAD
        shakeRadioButton3.setOnClickListener(view -> setLowSensitivity(preferencias, view));
        shakeRadioButton2.setOnClickListener(view -> setMediumSensitivity(preferencias, view));
        shakeRadioButton1.setOnClickListener(view -> setHighSensitivity(preferencias, view));
        //SOS ON POWER BUTTON
        sosOnPowerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onSosOnPowerChanged(buttonView, isChecked));

    }

    /**
     * Writes all three keys so exactly one is true, which makes the ordered lookup in bindViews
     * pick this level next time.
     */
    private void setHighSensitivity(SharedPreferences preferencias, View view){
        nivelDeSensibilidadShake="ALTA";
        RenvaTroApplication.shakeThreshold=4;
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putBoolean("sensibilidadBaja", false);
        editor.putBoolean("sensibilidadMedia", false);
        editor.putBoolean("sensibilidadAlta", true);
        editor.apply();
        editor.commit();
        Log.i("SettingsMyAlarmsFragment", "Nivel De SENSIBILIDAD del SHAKE = " + nivelDeSensibilidadShake);
    }
    /**
     * Same pattern as the high setting, with threshold 10 and only the Media key true.
     */
    private void setMediumSensitivity(SharedPreferences preferencias, View view){

        nivelDeSensibilidadShake="MEDIA";
        RenvaTroApplication.shakeThreshold=10;
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putBoolean("sensibilidadBaja", false);
        editor.putBoolean("sensibilidadMedia", true);
        editor.putBoolean("sensibilidadAlta", false);
        editor.apply();
        editor.commit();
        Log.i("SettingsMyAlarmsFragment", "Nivel De SENSIBILIDAD del SHAKE = " + nivelDeSensibilidadShake);
    }

    /**
     * Same pattern, with threshold 16 and only the Baja key true.
     */
    private void setLowSensitivity(SharedPreferences preferencias, View view){
        nivelDeSensibilidadShake="BAJA";
        RenvaTroApplication.shakeThreshold=16;
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putBoolean("sensibilidadBaja", true);
        editor.putBoolean("sensibilidadMedia", false);
        editor.putBoolean("sensibilidadAlta", false);
        editor.apply();
        editor.commit();
        Log.i("SettingsMyAlarmsFragment", "Nivel De SENSIBILIDAD del SHAKE = " + nivelDeSensibilidadShake);
    }

    /**
     * Applies the current field value to the application: 1 enables, anything else disables.
     */
    private void updateSosOnPowerSetting(){
        if(statusButtonPowerOn==1) RenvaTroApplication.getInstance().enableSosOnPowerButton(); else RenvaTroApplication.getInstance().disableSosOnPowerButton();
    }

    /**
     * Registers the shared shake listener on the shared accelerometer at UI rate, only when the
     * shake flag is true. The log line runs either way.
     */
    public void enableShakeSensor(){
        if(activarDesactivarShake) RenvaTroApplication.sensorManager.registerListener(RenvaTroApplication.shakeListener,
                RenvaTroApplication.accelerometer,
                SensorManager.SENSOR_DELAY_UI);
        Log.i("SettingsMyAlarmsFragment:", "ACTIVADO ACELEROMETRO");
    }

    public void disableShakeSensor(){
        RenvaTroApplication.sensorManager.unregisterListener(RenvaTroApplication.shakeListener);
        Log.i("SettingsMyAlarmsFragment:", "DESACTIVADO ACELEROMETRO");
    }

    // Before API 29 the wheel paint and the divider are only reachable through reflection
    private void tintPicker(NumberPicker picker, int color) {
        // From API 29, NumberPicker.setTextColor handles the tint directly. Older versions use the
        // reflection path below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            final int count = picker.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = picker.getChildAt(i);
                // The text field child holds the current value. Its color is set directly, and the
                // wheel's other numbers are drawn with the private paint changed below.
                if (child instanceof EditText) {
                    try {
                        ((EditText) child).setTextColor(color);
                        picker.invalidate();
                        Field selectorWheelPaintField = picker.getClass()
                                .getDeclaredField("mSelectorWheelPaint");
                        boolean paintAccessible = selectorWheelPaintField.isAccessible();
                        selectorWheelPaintField.setAccessible(true);
                        ((Paint)selectorWheelPaintField.get(picker)).setColor(color);
                        selectorWheelPaintField.setAccessible(paintAccessible);
                        picker.invalidate();
                        Field selectionDividerField = picker.getClass()
                                .getDeclaredField("mSelectionDivider");
                        boolean dividerAccessible = selectionDividerField.isAccessible();
                        selectionDividerField.setAccessible(true);
                        // A null divider drawable removes the selection lines around the middle
                        // value.
                        selectionDividerField.set(picker, null);
                        selectionDividerField.setAccessible(dividerAccessible);
                        picker.invalidate();
                    } catch (Exception e) {
                    }
                }
            }
        } else picker.setTextColor(color);
    }

    @Override
    public void onResume() {
        // From here on, SMS-backup checks count as user actions and may show the alert.
        resumed = true;
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_my_alarms, container, false);
        // Reset on every view creation, so the setChecked calls in bindViews never show the SMS
        // alert.
        resumed = false;
        // Read before bindViews, which sets the power switch from this field.
        statusButtonPowerOn = RenvaTroApplication.getSettings().getSosOnPowerButton();
        // Must come before bindViews, which builds the sound adapter and finds the saved sound's
        // index in this list.
        populateSoundNames();
        bindViews(rootView);
        setupListeners();

        return rootView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The SMS alert is cancelled if it is still on screen when onDestroy runs.
        if(smsAlertDialog != null && smsAlertDialog.isShowing()){
            smsAlertDialog.cancel();
        }
    }
}
