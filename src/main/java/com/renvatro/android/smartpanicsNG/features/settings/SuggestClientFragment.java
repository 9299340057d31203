/*
 * Lets the user propose a new client by typing a name, surname, e-mail and phone. When the suggest
 * card is tapped, the handler checks that every field has text and builds an HTML e-mail from
 * those values plus the current user's name and phone. It then shows a loading overlay and posts
 * the mail as JSON to the server's mail endpoint. The server address, port, token and recipient
 * come from the application-wide user config and settings. The HTTP callback hides the overlay,
 * reports the outcome in a toast and, on success, pops this fragment off the back stack.
 */
package com.renvatro.android.smartpanicsNG.features.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.MailRequest;

import http.HttpPostRequest;
import rest.ResponseCallback;

import app.device.UrlParams;

public class SuggestClientFragment extends Fragment {

    /**
     * Tag for the lifecycle log in onCreateView; the send path logs under a separate tag.
     */
    static final String TAG = "SuggestClientFragment";

    private AppCompatEditText nameInput;
    private AppCompatEditText surnameInput;
    private AppCompatEditText mailInput;
    private AppCompatEditText telInput;
    private CardView suggestButton;
    private ImageView closeButton;
    private RelativeLayout loadingLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreate");


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.config_sugerir_cliente_fragment, container, false);

        this.bindViews(rootView);

        return rootView;
    }

    /**
     * GONE removes the overlay from layout entirely, not just from sight.
     */
    private void hideLoading() {
        this.loadingLayout.setVisibility(View.GONE);
    }

    /**
     * The View parameter exists only so this method fits View.OnClickListener through a method
     * reference; it is not used.
     */
    private void closeScreen(View view) {
        getParentFragmentManager().popBackStack();
    }

    private void showLoading() {
        this.loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Every view field stays null until this runs, and both click handlers read those fields, so
     * it must be called on the inflated root before any interaction.
     */
    protected void bindViews(View rootView) {

        nameInput = rootView.findViewById(R.id.inputName);
        surnameInput = rootView.findViewById(R.id.inputSurname);
        mailInput = rootView.findViewById(R.id.inputMail);
        telInput = rootView.findViewById(R.id.inputTel);

        closeButton = rootView.findViewById(R.id.btnCerrar);
        closeButton.setOnClickListener(this::closeScreen);

        this.loadingLayout = rootView.findViewById(R.id.view_loading);

        suggestButton = rootView.findViewById(R.id.buttonSuggest);
        suggestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four inputs must be non-empty; text made only of spaces still passes. If any
                // is empty, a toast asks for all fields and nothing is sent.
                if (!nameInput.getText().toString().equals("") && !surnameInput.getText().toString().equals("")
                        && !mailInput.getText().toString().equals("") && !telInput.getText().toString().equals("")) {
                    // HTML body of the suggestion e-mail: the suggested client's data followed by the current user's data
                    String body = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                            "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                            " <head>\n" +
                            "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n" +
                            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>\n" +
                            "</head><body>"+getString(R.string.name_2_android).replace("*","") +": " + TextUtils.htmlEncode(nameInput.getText().toString()) + "<br>" + getString(R.string.required_surname_android).replace("*","") + ": " + TextUtils.htmlEncode(surnameInput.getText().toString()) + "<br>" +
                            getString(R.string.required_email_android).replace("*","") + ": " + TextUtils.htmlEncode(mailInput.getText().toString()) + "<br>" + getString(R.string.phone_android).replace("*","") + ": " +
                            TextUtils.htmlEncode(telInput.getText().toString()) + "<br><br><br>"+getString(R.string.user).replace("*","")+"<br>"+getString(R.string.name_2_android).replace("*","")+": "+RenvaTroApplication.getUserConfig().getUserName() +
                            "<br>"+getString(R.string.phone_android).replace("*","")+": "+RenvaTroApplication.getUserConfig().getUserPhone()+"<br></body></html>";
                    // The overlay is shown before the request starts and is hidden by the response
                    // callback.
                    showLoading();
                    // The recipient is the contact address from the app settings, and the subject
                    // comes from a string resource.
                    sendSuggestionEmail( RenvaTroApplication.getSettings().getContactEmail(), getString(R.string.suggest_client_2), body);
                } else {
                    Toast.makeText(requireContext(), getString(R.string.complete_all_fields), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    void sendSuggestionEmail(String to, String subject, String body) {
        String sPort = String.valueOf(RenvaTroApplication.getUserConfig().getServerPort());
        String url = RenvaTroApplication.getUserConfig().getServerAddress() + ":" + sPort + "/Rest/SmartMailProgram/" + UrlParams.buildQuery(true);
        String jsonRequest;

        // If building the MailRequest or its JSON throws, an error toast is shown and no request
        // is made.
        try {
            MailRequest mailRequest = new MailRequest(to, body, subject);
            jsonRequest = mailRequest.getJson().toString();
        } catch (Exception e) {

            Toast.makeText(requireContext(), getString(R.string.suggest_send_error), Toast.LENGTH_LONG).show();
            return;
        }

        String token = RenvaTroApplication.getSettings().getToken();
        HttpPostRequest request = new HttpPostRequest(url, "application/json;charset=UTF-8", jsonRequest, token,  new ResponseCallback() {
            @Override
            public void onResult(boolean success, String result){
                // The overlay is hidden only while it is actually on screen.
                if (loadingLayout.isShown()) {
                    hideLoading();
                }
                // Only the boolean decides success. On success, the screen is left through the
                // same getParentFragmentManager().popBackStack() call the close button uses.
                if (!success) {
                    Toast.makeText(requireContext(), getString(R.string.suggest_send_error), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(requireContext(), getString(R.string.suggest_send_ok), Toast.LENGTH_LONG).show();
                    getParentFragmentManager().popBackStack();
                }
            }
        });

        request.execute();
        // This runs right after execute is called, so the log can appear before the response
        // arrives.
        Log.d("JSON SendEmail", jsonRequest);
    }

}
