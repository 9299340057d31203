/*
 * Shows the current server connection settings and lets the user test them by logging in with the
 * configured name and phone. The test button shows the loading view and runs a RequestRunner. Both
 * callbacks return early once the fragment is detached, and otherwise hide the loading view before
 * reporting. A reply without an account clears the stored login, notifies the host activity and
 * shows a dialog that cannot be dismissed, whose button sends a broadcast. A reply with an account
 * is stored and persisted, starts three sync loads and pops this fragment, which is also what the
 * close button does.
 */
package com.renvatro.android.smartpanicsNG.features.connection;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import app.login.Credentials;
import requests.RequestRunner;
import model.LoginResponse;
import logging.AppLogger;
import executors.ExecutorProvider;
import le.ContactSync;
import le.DataSync;
import le.SyncTask;
import base.BaseActivity;
import ui.ApiCallback;
import schedulers.IoScheduler;

public class ServerFragment extends Fragment {
    static final String TAG = ServerFragment.class.getSimpleName();
    private RelativeLayout loadingView;
    private TextView ipLabel;
    private TextView portLabel;
    private TextView nameLabel;
    private TextView phoneLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        final View view = inflater.inflate(R.layout.connection_server_configure_fragment, container, false);
        // Labels and listeners come from the inflated view, so binding must happen before it is
        // returned.
        bindViews(view);
        return view;
    }

    private void hideLoadingView() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Single attempt with the connection config's name and phone, not any edited values; every
     * error ends with a toast while the fragment is still shown.
     */
    private void requestLogin() {
        showLoadingView();
        final ApiCallback<LoginResponse> callback =
                new ApiCallback<LoginResponse>() {
                    @Override
                    public void onError(Throwable t) {
                        // A reply that arrives after the fragment was closed has no screen to show on.
                        if (!isAdded()) {
                            return;
                        }
                        // isShown is false when the view or any ancestor is hidden, so the loading
                        // view is hidden only while it is actually visible.
                        if (loadingView.isShown()) {
                            hideLoadingView();
                        }
                        new AppLogger().log("Unable to connect to the server, contact your provider.");
                        Toast.makeText(requireContext(),
                                getResources().getString(R.string.login_error), Toast.LENGTH_LONG)
                                .show();
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSuccess(final LoginResponse result) {
                        if (!isAdded()) {
                            return;
                        }
                        if (loadingView.isShown()) {
                            hideLoadingView();
                        }
                        if (result.getAccount() == null) {
                            new AppLogger().log(getResources().getString(R.string.no_account));
                            Toast.makeText(requireContext(),
                                    getResources().getString(R.string.no_account),
                                    Toast.LENGTH_LONG)
                                    .show();
                            ((BaseActivity) getActivity()).onAccountNotFound();
                            // The login is cleared before the dialog is built, so it is gone even
                            // if showing the dialog fails.
                            RenvaTroApplication.getDataManager().clearLogin();
                            AlertDialog.Builder dialogs = new AlertDialog.Builder(requireContext());
                            dialogs.setMessage(R.string.nak_message);
                            // The dialog cannot be dismissed by back or by an outside touch. The
                            // broadcast is sent only when the user accepts.
                            dialogs.setCancelable(false).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent nakIntent = new Intent("com.renvatro.android.Security24.NAK_BROADCAST");
                                    requireActivity().sendBroadcast(nakIntent);
                                }
                            });
                            // If showing fails, the exception is printed and the flow ends without
                            // a dialog. The fragment stays open.
                            try {
                                AlertDialog dialog = dialogs.create();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The response is stored and persisted before any sync load starts.
                            RenvaTroApplication.getDataManager().setLoginResponse(result, false);
                            RenvaTroApplication.getDataManager().persist();
                            new ContactSync().load(null);
                            new SyncTask().load(null);
                            new DataSync().load(null);
                            Toast.makeText(requireContext(),
                                    getResources().getString(R.string.login_ok),
                                    Toast.LENGTH_LONG)
                                    .show();
                            // Only a successful login closes the fragment. Errors and the
                            // no-account path leave it open.
                            getParentFragmentManager().popBackStack();
                        }
                    }
                };
        final RequestRunner runner = new RequestRunner(IoScheduler.get(),
                ExecutorProvider.get());
        runner.setCredentials(new Credentials(RenvaTroApplication.getConnectionConfig().getName(), RenvaTroApplication.getConnectionConfig().getPhone()));
        runner.execute(callback);
    }

    protected void bindViews(View view) {
        ipLabel = view.findViewById(R.id.labelIp);
        portLabel = view.findViewById(R.id.labelPuerto);
        nameLabel = view.findViewById(R.id.labelName);
        phoneLabel = view.findViewById(R.id.labelTelefono);
        loadingView = view.findViewById(R.id.view_loading);
        final ImageView closeButton = view.findViewById(R.id.btnCerrar);
        // Labels are filled only when the config has an IP. Otherwise they keep their layout text.
        // String concatenation turns a null port, name or phone into "null".
        if (RenvaTroApplication.getConnectionConfig().getIp() != null) {
            ipLabel.setText("IP: " + RenvaTroApplication.getConnectionConfig().getIp());
            portLabel.setText(getString(R.string.port_ios) + ": " + RenvaTroApplication.getConnectionConfig().getPort());
            nameLabel.setText(getString(R.string.name_android) + ": "
                    + RenvaTroApplication.getConnectionConfig().getName());
            phoneLabel.setText(getString(R.string.phone_number_ios) + ": "
                    + RenvaTroApplication.getConnectionConfig().getPhone());
        }
        ((CardView) view.findViewById(R.id.buttonTest)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press starts a separate request with its own callback.
                requestLogin();
            }
        });
        closeButton.setOnClickListener(this::onCloseClick);

    }

    private void showLoadingView() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void onCloseClick(View view) {
        // Close uses the same back-stack pop as a successful login.
        getParentFragmentManager().popBackStack();
    }
}
