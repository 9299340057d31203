/*
 * Shows one device's account settings as read-only text. onViewCreated parses the JSON passed in
 * the arguments into a Device, then bindViews copies that device's fields into the layout's text
 * views. The account name comes from the arguments too, under a separate key. If the JSON cannot
 * be parsed, the fragment pops itself off the parent back stack before any view is filled; the
 * close button pops it the same way.
 */
package app.ui.account;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.account3.AccountFragment;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.Device;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountDetailFragment extends Fragment {

    /**
     * Set only in onViewCreated, just before bindViews, which reads it without a null check.
     */
    Device device;
    TextView titleView;
    /**
     * Log tag for the lifecycle message in onCreateView.
     */
    static final String TAG = "b";

    /**
     * Needs device to be parsed already. Fills every value view from it, wires the close button,
     * and then tints the title and the three section headers.
     */
    private void bindViews(View view) {
        titleView = view.findViewById(R.id.text_title);
        titleView.setText(device.getNombre());
        TextView lblAccount = view.findViewById(R.id.labelAccount);
        lblAccount.setText(getArguments().getString(AccountFragment.KEY_ACCOUNT_NAME));
        ((ImageView) view.findViewById(R.id.btnCerrar)).setOnClickListener(view1 -> onCloseClicked(view1));
        TextView val = view.findViewById(R.id.textViewTelefono);
        val.setText(device.getTelefono());
        val = view.findViewById(R.id.textViewImei);
        val.setText(device.getImei());
        val = view.findViewById(R.id.textViewName);
        val.setText(device.getNombre());
        val = view.findViewById(R.id.textViewAwccUser);
        val.setText(device.getAwccUser());
        val = view.findViewById(R.id.textViewSegDisponible);
        int param;
        // A value outside 0 to 2 matches no case, so the view keeps whatever text the layout gives
        // it.
        switch (device.getTrackingEnabled()) {
            case 0:
                param = R.string.unavailable;
                val.setText(getString(param));
                break;
            case 1:
                param = R.string.available_off;
                val.setText(getString(param));
                break;
            case 2:
                param = R.string.available_on;
                val.setText(getString(param));
                break;
        }
        val = view.findViewById(R.id.textViewSegDistancia);
        // Locale.US keeps ASCII digits whatever the device locale is, so a distance of 150 shows
        // as "150m".
        val.setText(String.format(Locale.US, "%dm", device.getTrackingDistance()));
        val = view.findViewById(R.id.textViewSegTiempo);
        // A tracking time of 5 shows as the digit 5 followed by an apostrophe.
        val.setText(String.format(Locale.US, "%d\'", device.getTrackingTime()));
        val = view.findViewById(R.id.textViewGrupoDisponible);
        // Any non-zero value counts as yes, so 2 shows the same as 1.
        param = device.getGroupEnabled() == 0 ? R.string.no : R.string.yes;
        val.setText(getString(param));
        val = view.findViewById(R.id.textViewGrupoCantidad);
        val.setText(String.valueOf(device.getGroupMax()));
        val = view.findViewById(R.id.textViewPanic);
        // Each home-button flag here and below treats zero as hidden and any other value as
        // visible.
        param = device.getBtnHomePanico() == 0 ? R.string.hidden : R.string.visible;
        val.setText(getString(param));
        val = view.findViewById(R.id.textViewAssistance);
        param = device.getBtnHomeAsistencia() == 0 ? R.string.hidden : R.string.visible;
        val.setText(getString(param));
        val = view.findViewById(R.id.textViewFire);
        param = device.getBtnHomeFuego() == 0 ? R.string.hidden : R.string.visible;
        val.setText(getString(param));
        val = view.findViewById(R.id.textViewOnMyWay);
        param = device.getBtnHomeEnCamino() == 0 ? R.string.hidden : R.string.visible;
        val.setText(getString(param));
        // The colour string is read once and parsed for each view; Color.parseColor throws
        // IllegalArgumentException if the resource is not in a form it accepts, such as "#RRGGBB".
        String textTintStr =  getString(R.string.text_color);
        titleView.setTextColor(Color.parseColor(textTintStr));
        val = view.findViewById(R.id.tracking);
        val.setTextColor(Color.parseColor(textTintStr));
        val = view.findViewById(R.id.groups);
        val.setTextColor(Color.parseColor(textTintStr));
        val = view.findViewById(R.id.main_screen);
        val.setTextColor(Color.parseColor(textTintStr));
    }

    /**
     * Asks the parent fragment manager to pop its top back-stack entry; the pop runs
     * asynchronously, after this click returns.
     */
    private void onCloseClicked(View view) {
        getParentFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        return inflater.inflate(R.layout.account_smartpanic_detail_fragment,
                container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            device = new Device();
            // parseJson fills the fields that bindViews reads afterwards.
            device.parseJson(new JSONObject(getArguments().getString(AccountFragment.KEY_INFO)));
        } catch (JSONException e) {
            e.printStackTrace();
            // On unreadable JSON the screen is left, and the return keeps bindViews from running
            // for this input.
            getParentFragmentManager().popBackStack();
            return;
        }

        bindViews(view);
    }
}
