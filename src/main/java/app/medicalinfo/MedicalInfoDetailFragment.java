/*
 * Shows one medical-info entry passed as a Parcelable in the arguments, then fills in the doctor
 * and health-plan names from a server lookup. onViewCreated reads the entry and calls bindViews,
 * which sets every fixed field and finally starts loadDoctors. The doctor-list response goes to
 * applyDoctorNames, which matches codes against the entry. doctorView and healthPlanView are kept
 * as fields so that this later callback can write to them.
 */
package app.medicalinfo;

import com.google.gson.Gson;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.DoctorEntry;
import com.renvatro.android.smartpanicsNG.domain.awcc.DoctorList;
import com.renvatro.android.smartpanicsNG.domain.awcc.MedicalInfo;

import app.account3.AccountFragment;
import app.device.UrlParams;

import rest.ResponseCallback;
import rest.RestRequest;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class MedicalInfoDetailFragment extends Fragment {
    static final String TAG = "c";
    MedicalInfo medicalInfo;
    TextView nameView;
    TextView doctorView;
    TextView healthPlanView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        View view = inflater.inflate(R.layout.account_infomedica_detail_fragment, container, false);
        return view;
    }


    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        medicalInfo = getArguments().getParcelable(AccountFragment.KEY_INFO);
        bindViews(view);
    }

    private void bindViews(View view) {
        ((TextView) view.findViewById(R.id.labelAccount)).setText(getArguments().getString(AccountFragment.KEY_ACCOUNT_NAME));
        ((ImageView) view.findViewById(R.id.btnCerrar)).setOnClickListener(this::onCloseClicked);
        // The title shows getProtegido. Below it, gender maps 1 to male and any other value to
        // female, and the three flags go through yesNoText.
        nameView = view.findViewById(R.id.text_title);
        nameView.setText(medicalInfo.getProtegido());
        ((TextView) view.findViewById(R.id.textViewAsociado)).setText(medicalInfo.getAsociado());
        ((TextView) view.findViewById(R.id.textViewGenero)).setText(getString(medicalInfo.getGenero() == 1? R.string.male: R.string.female));
        ((TextView) view.findViewById(R.id.textViewDiscapacitado)).setText(yesNoText(medicalInfo.getDiscapacitado()));
        ((TextView) view.findViewById(R.id.textViewAmbulancia)).setText(yesNoText(medicalInfo.getAmbulancia()));
        ((TextView) view.findViewById(R.id.textViewViveSolo)).setText(yesNoText(medicalInfo.getViveSolo()));
        TextView fechaNacView = view.findViewById(R.id.textViewFechaNac);
        // Dates are formatted as dd/MM/yyyy in GMT rather than the device zone. An instant of
        // 00:00 GMT on 14 May 1990 therefore shows 14/05/1990 instead of 13/05/1990 on a device at
        // GMT-3.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        // A null date leaves the view with its layout text.
        if (medicalInfo.getFecha() != null) {
            fechaNacView.setText(df.format(medicalInfo.getFecha()));
        }
        ((TextView) view.findViewById(R.id.textViewEdad)).setText(String.valueOf(medicalInfo.getEdad()));
        ((TextView) view.findViewById(R.id.textViewObservations)).setText(medicalInfo.getObservaciones());
        doctorView = view.findViewById(R.id.textViewMedico);
        healthPlanView = view.findViewById(R.id.textViewObraSocial);
        // Started last, after both target views are assigned, because its callback writes to them.
        loadDoctors();
    }

    /**
     * Maps the three-valued flags: 1 gives yes, 2 gives no, and 0 or any other value, such as 3 or
     * -1, gives the unknown-status string.
     */
    private String yesNoText(int value) {
        int textResId;
        switch (value) {
            case 0:
                textResId = R.string.connection_status_unknown;
                break;
            case 1:
                textResId = R.string.yes;
                break;
            case 2:
                textResId = R.string.no;
                break;
            default:
                return getString(R.string.connection_status_unknown);
        }
        return getString(textResId);
    }

    private void onCloseClicked(View v) {

        getParentFragmentManager().popBackStack();
    }

    public void loadDoctors() {
        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        // Asks for the first page of at most 25 entries; a code not found in that page leaves its
        // view unchanged.
        String url = RenvaTroApplication.getServerConfig().getHost() + ":"+ port + "/Rest/t_medicos/?page=1&start=0&limit=25";
        url += UrlParams.buildQuery(false);
        String token = RenvaTroApplication.getSession().getToken();
        final RestRequest request = new RestRequest(url, token, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                // A failed request is ignored, so the doctor and health-plan views keep their
                // layout text.
                if (success) {
                    applyDoctorNames(result);
                }
            }
        });
        request.execute();
    }

    void applyDoctorNames(String response) {

        DoctorList doctors;
        try {
            doctors = new Gson().fromJson(response, DoctorList.class);
            // Entries with tipo 0 are matched against getDoctor and entries with a positive tipo
            // against getObraSocial; a negative tipo matches neither. If several entries match,
            // the last one wins.
            for (DoctorEntry entry : doctors.getRows()) {
                if (entry.getTipo() == 0 && entry.getCodigo().equals(medicalInfo.getDoctor())){
                    doctorView.setText(entry.getNombre());
                } else if (entry.getTipo() > 0 && entry.getCodigo().equals(medicalInfo.getObraSocial())) {
                    healthPlanView.setText(entry.getNombre());
                }
            }
        } catch (Exception ex) {
            // A malformed body or a null rows list ends the scan, and names set before the failure
            // stay.
            ex.printStackTrace();
        }
    }

}
