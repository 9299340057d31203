/*
 * Shows one account's details in a scrollable panel by combining two sources: an Account passed as
 * JSON in the fragment arguments and an AccountDetails body fetched from the server. onViewCreated
 * binds the views, then either renders a response kept in saved state or calls loadAccount. The
 * request callback stores the body in responseJson and hands it to showAccount. The screen
 * switches between content, loading and error layouts depending on the outcome. responseJson is
 * the state carried across recreation through onSaveInstanceState under the key "response".
 */
package app.account;

import com.google.gson.Gson;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.AccountDetails;
import com.renvatro.android.smartpanicsNG.domain.model.accounts.Account;

import app.account3.AccountFragment;
import app.device.UrlParams;

import rest.RestRequest;
import rest.ResponseCallback;

public class AccountInfoFragment extends Fragment {

    private ScrollView scrollContainer;
    private RelativeLayout errorLayout;
    private RelativeLayout loadingLayout;

    String accountId;
    Account accountData;
    /**
     * Raw body of the last successful account request. An empty string means nothing has been
     * fetched yet, and that is what makes onViewCreated issue a request.
     */
    private String responseJson = "";

    TextView accountCodeView;
    TextView addressView;
    TextView cityView;
    TextView accountTypeView;
    TextView phoneView;
    TextView statusView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.informacion_cuenta, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Fields are read only when getArguments() is non-null; otherwise accountId and accountData stay
        // null.
        if (getArguments()!=null) {
            accountId = getArguments().getString(AccountFragment.KEY_ACCOUNT_ID);
            // accountData supplies street, locality, province, postal code, type and status in
            // showAccount, while the fetched response supplies only the account name and phone.
            accountData = new Gson().fromJson(getArguments().getString(AccountFragment.KEY_INFO), Account.class);
        }

        scrollContainer = view.findViewById(R.id.scrollView);
        errorLayout = view.findViewById(R.id.layoutReintentar);
        AppCompatButton retryButton = view.findViewById(R.id.buttonReintentar);
        // Retry repeats the request; loadAccount hides the error layout again before showing the
        // spinner.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAccount();
            }
        });

        ((TextView) view.findViewById(R.id.labelAccount)).setText(getArguments().getString(AccountFragment.KEY_ACCOUNT_NAME));
        ((TextView) view.findViewById(R.id.text_title)).setText(getArguments().getString(AccountFragment.KEY_TITLE));
        ((ImageView) view.findViewById(R.id.btnCerrar)).setOnClickListener(this::onCloseClicked);

        loadingLayout = view.findViewById(R.id.loading);
        // Hidden at start, so only loadAccount ever shows the spinner.
        loadingLayout.setVisibility(View.GONE);

        addressView = view.findViewById(R.id.textViewAddress1);
        cityView = view.findViewById(R.id.textViewCity);
        phoneView = view.findViewById(R.id.textViewPhone);
        accountTypeView = view.findViewById(R.id.textViewAccountType);
        accountCodeView = view.findViewById(R.id.textViewAccountCode);
        statusView = view.findViewById(R.id.textViewAccountStatus);

        if (savedInstanceState != null && savedInstanceState.containsKey("response")) {

            responseJson = savedInstanceState.getString("response");
        }
        // A saved non-empty body, for example after a rotation, is rendered directly with no
        // network call. A first open, or a null or empty saved value, goes to loadAccount.
        if (responseJson!= null && !responseJson.equals("")) {
            showAccount(responseJson);
        }
        else {
            loadAccount();
        }
    }

    private void loadAccount() {
        // Only the spinner stays visible while the request runs, so stale content or an old error
        // never shows beside it.
        errorLayout.setVisibility(View.GONE);
        scrollContainer.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        String url = RenvaTroApplication.getServerConfig().getHost() + ":"+ port + "/rest/cuenta/" + accountId;
        url += UrlParams.buildQuery(true);
        String token = RenvaTroApplication.getSession().getToken();
        final RestRequest request = new RestRequest(url, token, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                // The spinner is hidden before the attachment check, so it stops whatever the
                // outcome.
                if (loadingLayout != null)
                    loadingLayout.setVisibility(View.GONE);
                // Once the fragment is detached, the result is dropped without touching views or
                // responseJson.
                if (getActivity() == null) {
                    return;
                }
                if (success) {
                    // Stored before rendering, so onSaveInstanceState keeps it even if showAccount
                    // then fails to parse it.
                    responseJson = result;
                    showAccount(result);
                } else {
                    scrollContainer.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        request.execute();
    }

    private void onCloseClicked(View v) {

        // Closing pops this fragment off the parent's back stack, returning to whatever was shown
        // before it.
        getParentFragmentManager().popBackStack();
    }

    void showAccount(String response) {
        if (getActivity() == null) {
            return;
        }
        AccountDetails details;
        try {
            // Any exception in this block, such as malformed JSON or a null object, hides the
            // content and shows the error layout with its retry button. Texts already set before
            // the failure keep their new values.
            details = new Gson().fromJson(response, AccountDetails.class);
            accountCodeView.setText(getString(R.string.account_code_android) + " " + details.getAccountName());
            addressView.setText(getString(R.string.address) + ": " + accountData.getCalle());
            // For example, locality Springfield, province North and postal code 1234 give the city
            // label followed by ": Springfield, North (1234)".
            cityView.setText(getString(R.string.city) + ": " + accountData.getLocalidad() + ", " + accountData.getProvincia() + " (" + accountData.getCodigoPostal() + ")");
            phoneView.setText(getString(R.string.phone_2_android) + " " + details.getTelefono());
            accountTypeView.setText(getString(R.string.account_type_android) + " " + accountData.getTipo());
            statusView.setText(getString(R.string.label_state)+ " " + accountData.getEstado());
            // Content becomes visible only after all six texts are set.
            scrollContainer.setVisibility(View.VISIBLE);

        } catch (Exception ex) {
            ex.printStackTrace();
            scrollContainer.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        try {
            // Saved even when empty, so a recreated fragment that never got a successful response
            // loads again. Any failure while writing is ignored so that super still runs.
            outState.putString("response", responseJson);
        } catch (Exception ignored) {
        }
        super.onSaveInstanceState(outState);
    }
}
