/*
 * Loads the two texts in order. loadAccountTerms runs only when user data already holds an
 * account; it sends the stored name and phone as credentials through a RequestRunner. A result
 * that carries an account fills termsText and then starts fetchTerms for the second text. A failed
 * request or a result without an account shows a toast instead, and the second request is then
 * never sent.
 */
package settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import requests.RequestRunner;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import app.login.Credentials;

import terms.TermsRequest;

import ui.ApiCallback;
import ui.ResultListener;

import schedulers.IoScheduler;

import executors.ExecutorProvider;

import logging.AppLogger;

import model.LoginResponse;

import ui.device.photo.DevicePhotoFragment;

/**
 * Shows two texts. The account terms from the login response go into termsText. The result of
 * TermsRequest goes into renvaTroTermsText.
 */
public class TermsFragment extends Fragment {

    static final String TAG = "r0";

    private TextView renvaTroTermsText, termsText;
    /**
     * Runs the login request carrying the user's name and phone; its callback receives a
     * LoginResponse.
     */
    private RequestRunner termsPresenter;

    /**
     * Errors are ignored, and a null response leaves renvaTroTermsText unchanged.
     */
    private void fetchTerms() {
        new TermsRequest().fetch(new ResultListener<String>() {
            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onSuccess(String response) {
                if(response != null){
                    renvaTroTermsText.setText(response);
                }
            }
        });
    }

    private void onCloseClick(View v){
        getParentFragmentManager().popBackStack();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView title = view.findViewById(R.id.tvTitle);
        ImageView close = view.findViewById(R.id.btnCerrar);

        close.setOnClickListener(this::onCloseClick);

        renvaTroTermsText = view.findViewById(R.id.RenvaTroTerms);
        termsText = view.findViewById(R.id.terms);

        // Created before loadAccountTerms, which sets credentials on it and runs it; moving that
        // call above this line would leave the field null.
        termsPresenter = new RequestRunner(IoScheduler.get(), ExecutorProvider.get());

        String titleText = DevicePhotoFragment.capitalize(getString(R.string.license_agreement));

        title.setText(titleText);
        loadAccountTerms();
    }

    protected void loadAccountTerms(){
        // Without an account no request is sent, so both texts keep the layout's content.
        if (RenvaTroApplication.getUserData().getAccount() != null){
            ApiCallback<LoginResponse> loginCallback = new ApiCallback<LoginResponse>() {
                @Override
                public void onError(Throwable error) {
                    // A reply that arrives after the screen was closed has nothing to show on.
                    if (!isAdded()) {
                        return;
                    }
                    Toast.makeText(requireContext(), getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onResult(LoginResponse loginResponse) {
                    // Same check as in onError; requireContext and getResources below need an
                    // attached fragment.
                    if (!isAdded()) {
                        return;
                    }
                    // The request can succeed and still carry no account; that case is logged and
                    // shown as a toast, and termsText stays unchanged.
                    if (loginResponse.getAccount() == null){
                        new AppLogger().log(getResources().getString(R.string.no_account));
                        Toast.makeText(requireContext(), getResources().getString(R.string.no_account), Toast.LENGTH_LONG).show();
                    } else {
                        new AppLogger().log("Terms DL : " + loginResponse.getTerms().getText());
                        termsText.setText(loginResponse.getTerms().getText());
                        // Started only after termsText is filled, so the second request depends on
                        // a successful login that carries an account.
                        fetchTerms();
                    }
                }
            };

            new AppLogger().log("Terms Login: Name : " + RenvaTroApplication.getUserData().getName() + " | Phone : " + RenvaTroApplication.getUserData().getPhone());
            termsPresenter.setCredentials(new Credentials(RenvaTroApplication.getUserData().getName(), RenvaTroApplication.getUserData().getPhone()));
            termsPresenter.execute(loginCallback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_terms_conditions, container, false);
    }

    public TermsFragment() {
        // Required empty public constructor
    }
}
