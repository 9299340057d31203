/*
 * Shows one device's settings screen and acts as the DeviceView the presenter reports to. onCreate
 * restores the Device and builds the presenter, onCreateView binds views and click handlers, and
 * onViewCreated fills the screen through the presenter. On save, a flags bitmask is built from the
 * admin switch and the audio/video spinner. The presenter then answers through setLoadingVisible,
 * appendMessage, setAdminChecked, updateAudioVideoOptions and showPendingMessage. Messages are
 * collected in pendingMessage and shown as a single Snackbar.
 */
package app.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import bf.FragmentNavigator;

import com.google.android.material.snackbar.Snackbar;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.Device;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import ui.device.photo.DevicePhotoFragment;

/**
 * Settings screen for one device. The presenter is created in onCreate, attached in onViewCreated
 * and detached in onDestroy.
 */
public class SettingsFragment2 extends Fragment implements DeviceView {

    private static final String TAG = "f";

    DevicePresenter presenter;

    TextView nameLabel;

    TextView phoneLabel;

    ImageView adminIcon;

    ImageView groupIcon;

    SwitchCompat adminSwitch;

    RelativeLayout loadingView;

    CardView saveButton;

    Spinner audioVideoSpinner;

    LinearLayout audioVideoOptionLayout;

    LinearLayout audioVideoLayout;

    LinearLayout optionsLayout;

    ImageView closeButton;

    LinearLayout selectImageLayout;

    ArrayAdapter audioVideoAdapter;

    /**
     * Mode 2 hides the audio/video spinner and keeps saveSettings from setting flag 0x02.
     * selectedOption is the spinner position last loaded, used to tell whether the user changed
     * it.
     */
    private int audioVideoMode = 2;
    private int selectedOption = 0;

    /**
     * Null or empty means no message is queued; appendMessage joins queued messages with a space.
     */
    private String pendingMessage;

    private Device device;

    private Fragment buildDetailFragment() {

        // Crear la instancia del fragmento con la nueva instancia del Device
        return DevicePhotoFragment.newInstance(device);
    }

    /**
     * Close button: if the audio/video panel is showing, this returns to the options panel;
     * otherwise it leaves the screen by popping the back stack.
     */
    void toggleAudioVideoPanel(View view) {

        if (audioVideoLayout.isShown()) {

            audioVideoLayout.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.VISIBLE);

        } else {

            getParentFragmentManager().popBackStack();
        }
    }

    /**
     * Example: switch on, group not yet enabled, mode 1, selectedOption 0 and spinner at 2 give
     * flags 1 + 2 = 3 and call saveConfig(2, 0, 3). With flags 0 the request is still sent, but
     * the response changes neither admin nor audio/video state.
     */
    void saveSettings(View view) {

        int flags = 0;

        if (adminSwitch.isChecked() && !presenter.isGroupEnabled()) flags = 0x01;
        if (audioVideoMode != 2 && selectedOption != audioVideoSpinner.getSelectedItemPosition()) flags += 0x02;

        // Position 3 means audio only (video 0, audio 1), the reverse of the mapping in
        // updateAudioVideoOptions.
        if (audioVideoSpinner.getSelectedItemPosition() == 3) {

            presenter.saveConfig(0, 1, flags);

        } else {

            presenter.saveConfig(audioVideoSpinner.getSelectedItemPosition(), 0, flags);
        }
    }

    void showOptions(View view) {

        optionsLayout.setVisibility(View.GONE);
        audioVideoLayout.setVisibility(View.VISIBLE);
    }

    void onAdminChanged(CompoundButton compoundButton, boolean checked) {

        adminIcon.setImageResource(checked ? R.drawable.ic_estrella : R.drawable.ic_base_group);
    }

    void openImageSelector(View view) {
        FragmentNavigator.showFragment(getParentFragmentManager(), buildDetailFragment());
    }

    /**
     * These keys are the ones onCreate reads and onSaveInstanceState writes.
     */
    public static SettingsFragment2 newInstance(final Device device, final String url) {

        final SettingsFragment2 fragment = new SettingsFragment2();
        final Bundle bundle = new Bundle();

        bundle.putParcelable("EXTRA_DEVICE_OBJECT", device);
        bundle.putString    ("URL"              , url);
        fragment.setArguments(bundle);

        return fragment;
    }
    private int getErrorIcon(int enabled) {
        // Fallback image for when Picasso cannot load the group icon: a combined-users icon when
        // enabled is 1, a single-user icon otherwise.
        return enabled == 1 ? R.drawable.ic_users_combined_draw_32px : R.drawable.ic_user_alt_4_64px;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saves the presenter's Device, which carries any groupEnabled change from a successful
        // admin save. onCreate prefers this over the arguments.
        outState.putParcelable("EXTRA_DEVICE_OBJECT", presenter.getDevice());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void showDeviceInfo(String name, String number, int inGroup, String url) {

        nameLabel.setText(name);
        phoneLabel.setText(number);

        // When in a group, the icon is instead set through the switch listener once
        // setAdminChecked(true) checks the switch.
        if (inGroup != 1) {
            adminIcon.setImageResource(R.drawable.ic_base_group);
        }
        // Both no-cache policies make Picasso fetch the URL from the network on every refresh.
        Picasso.with(requireContext()).load(url)
                .error(getErrorIcon(inGroup))
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(groupIcon);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        presenter.attachView(this);
        presenter.refreshView();
    }

    @Override
    public void showPendingMessage() {

        // getView is null once the view is gone. The message is cleared either way, so it never
        // shows later.
        if (pendingMessage != null && getView() != null && !pendingMessage.isEmpty()) {

            com.google.android.material.snackbar.Snackbar.make(getView(), pendingMessage, Snackbar.LENGTH_SHORT).show();
        }

        pendingMessage = "";
    }

    @Override
    public void updateAudioVideoOptions(final int visible, final int audioVideo, final int audio) {

        audioVideoMode   = visible;
        // A nonzero audio value maps to position 3; otherwise the video value is the position. For
        // example, video 2 with audio 0 gives 2, and video 0 with audio 1 gives 3.
        selectedOption = audio == 0 ? audioVideo : 3;

        // The adapter is null if onCreateView ran without a context. The fields above are still
        // updated, but the spinner is left untouched.
        if (audioVideoAdapter != null) {

            audioVideoSpinner.setAdapter(audioVideoAdapter);
            audioVideoSpinner.setSelection(selectedOption);

            audioVideoSpinner.setVisibility(visible != 2 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setLoadingVisible(final boolean isVisible) {

        loadingView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // Saved state wins over the arguments. The URL is not saved, so it is always read through
        // getArguments().
        device = (savedInstanceState != null ? savedInstanceState : getArguments()).getParcelable("EXTRA_DEVICE_OBJECT");

        // The presenter holds this same Device reference, so setGroupEnabled on success is seen
        // here too.
        presenter = new DevicePresenter(device, getArguments().getString("URL"));
    }

    @Override
    public void setAdminChecked(boolean checked) {

        // A confirmed admin state locks the switch. The false branch leaves its clickability as it
        // was.
        if (checked) {

            adminSwitch.setChecked(true);
            adminSwitch.setClickable(false);

        } else {

            adminSwitch.setChecked(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.settings_device_fragment, container, false);

        if (getContext() != null) {

            // Spinner positions follow the order of the auto_audio_video array, which the 0–3
            // mapping in saveSettings and updateAudioVideoOptions depends on.
            audioVideoAdapter = ArrayAdapter.createFromResource(getContext(), R.array.auto_audio_video, R.layout.spinner_item);
        }

        nameLabel    = v.findViewById(R.id.labelName);
        phoneLabel   = v.findViewById(R.id.labelPhone);
        adminIcon    = v.findViewById(R.id.ivAdmin);
        groupIcon    = v.findViewById(R.id.ivGroup);
        adminSwitch  = v.findViewById(R.id.btn_admin);
        loadingView  = v.findViewById(R.id.view_loading);
        saveButton   = v.findViewById(R.id.btnSave);
        audioVideoSpinner   = v.findViewById(R.id.sAudioVideo);
        audioVideoOptionLayout =  v.findViewById(R.id.llAudioVideoOption);
        audioVideoLayout =  v.findViewById(R.id.llAudioVideo);
        optionsLayout =  v.findViewById(R.id.llOptions);
        closeButton =  v.findViewById(R.id.btnCerrar);
        selectImageLayout =  v.findViewById(R.id.llSelImage);
        final SettingsFragment2 fragment = this;
        // Each listener delegates to a package-private handler in this fragment.
        closeButton.setOnClickListener(clickedView -> fragment.toggleAudioVideoPanel(clickedView));
        saveButton.setOnClickListener(clickedView -> fragment.saveSettings(clickedView));
        audioVideoOptionLayout.setOnClickListener(clickedView -> fragment.showOptions(clickedView));
        adminSwitch.setOnCheckedChangeListener((compoundButton, checked) -> fragment.onAdminChanged(compoundButton, checked));
        selectImageLayout.setOnClickListener(clickedView -> fragment.openImageSelector(clickedView));

        return v;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // After this the presenter's null checks skip view calls, so a late server response does
        // not touch this fragment.
        presenter.detachView();
    }

    @Override
    public void appendMessage(int messageId) {

        // Example: with nothing queued, messages A and then B give "A B".
        pendingMessage = (pendingMessage == null || pendingMessage.isEmpty() ? getString(messageId) : pendingMessage + " " + getString(messageId));
    }
}
