/*
 * Shows the request-service menu and opens the screen for the option tapped, each pushed with back
 * navigation through HomeActivity. The smart panics option opens the form with the current account
 * id. The fixed, mobile and video options open the select fragment, with "typeAcount" set to
 * "fixes", "mobiles" or "video".
 */
package com.renvatro.android.smartpanicsNG.features.requestservice;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import awcc.AlarmState;

public class RequestServiceFragment extends Fragment {

    private static final String TAG = RequestServiceFragment.class.getSimpleName();

    /**
     * Passes only "idCuenta", so the form's title gets no account name appended.
     */
    private void openFormFragment(View view) {
        Fragment fragment = new RequestServiceFormFragment();

        Bundle args = new Bundle();
        args.putString("idCuenta", RenvaTroApplication.getAccount().getAccountId());
        fragment.setArguments(args);

        HomeActivity.showFragmentWithBack(getParentFragmentManager(), fragment);
    }

    private void openFixesSelect(View view) {
        Fragment fragment = new RequesServiceSelectFragment();

        Bundle args = new Bundle();
        args.putString("typeAcount", "fixes");
        fragment.setArguments(args);

        HomeActivity.showFragmentWithBack(getParentFragmentManager(), fragment);
    }

    private void openMobilesSelect(View view) {
        Fragment fragment = new RequesServiceSelectFragment();

        Bundle args = new Bundle();
        args.putString("typeAcount", "mobiles");
        fragment.setArguments(args);

        HomeActivity.showFragmentWithBack(getParentFragmentManager(), fragment);
    }

    private void openVideoSelect(View view) {
        Fragment fragment = new RequesServiceSelectFragment();

        Bundle args = new Bundle();
        args.putString("typeAcount", "video");
        fragment.setArguments(args);

        HomeActivity.showFragmentWithBack(getParentFragmentManager(), fragment);
    }

    /**
     * Click listeners are attached to all four options. Each of the three optional ones becomes
     * visible only when its AlarmState flag equals 1; otherwise it keeps the visibility set in the
     * layout.
     */
    protected void setupOptions(View v) {

        LinearLayout sPanics = v.findViewById(R.id.viewSmartPanics);
        sPanics.setOnClickListener(v1 -> openFormFragment(v1));

        LinearLayout comFixes = v.findViewById(R.id.viewComptesFixes);
        comFixes.setOnClickListener(v1 -> openFixesSelect(v1));
        if (AlarmState.getFixedAccountsFlag() == 1) {
            comFixes.setVisibility(View.VISIBLE);
        }

        LinearLayout comMobiles = v.findViewById(R.id.viewComptesMobiles);
        comMobiles.setOnClickListener(v1 -> openMobilesSelect(v1));
        if (AlarmState.getMobileAccountsFlag() == 1) {
            comMobiles.setVisibility(View.VISIBLE);
        }

        LinearLayout video = v.findViewById(R.id.viewVideo);
        video.setOnClickListener(v1 -> openVideoSelect(v1));
        if (AlarmState.getVideoFlag() == 1) {
            video.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.request_service, container, false);
        Log.d(TAG, "onCreate");

        setupOptions(view);

        return view;
    }
}
