/*
 * Drives a form that asks the server to create a technical service request for one account.
 * Choosing a service type fetches that type's services, choosing a service fetches the contacts of
 * the application's current account, and every field change re-checks whether the OK card may be
 * pressed. Submitting sends the chosen service, the contact name and the observations as query
 * parameters. On success the form swaps to a confirmation layout and pops itself off the back
 * stack after two seconds. The three REST callbacks share one loading view and one retry layout,
 * and the retry button repeats either the submit or the service load.
 */
package com.renvatro.android.smartpanicsNG.features.requestservice;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.model.service.Contact;
import com.renvatro.android.smartpanicsNG.domain.model.service.CreatedService;
import com.renvatro.android.smartpanicsNG.domain.model.service.Service;

import app.device.UrlParams;
import rest.ResponseCallback;
import rest.RestRequest;
import session.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestServiceFormFragment extends Fragment {

    private static final String TAG = RequestServiceFormFragment.class.getSimpleName();

    /**
     * selectedType is set by the type spinner and read by loadServices; serviceList and
     * contactList back the two adapters and are replaced with new lists before each reload.
     */
    private ServiceType selectedType = null;
    private Service selectedService = null;
    private ArrayList<Service> serviceList = new ArrayList<>();
    private ArrayList<Contact> contactList = new ArrayList<>();

    /**
     * accountId comes from the required "idCuenta" argument and is sent as stc_iid_cuenta;
     * accountName comes from the optional "name" argument and is appended to the title only when
     * non-empty.
     */
    private String accountId = "";
    private String accountName = "";

    private TextView titleText;
    TextView typeServiceText;
    TextView serviceText;
    TextView contactText;
    TextView observationText;
    EditText observationEdit;
    private CardView selectServiceCard;
    CardView okButton;

    private Contact selectedContact = null;
    Spinner typeSpinner;
    Spinner serviceSpinner;
    AutoCompleteTextView contactAutoComplete;

    private LinearLayout formLayout;
    private LinearLayout requestedServiceLayout;
    private RelativeLayout loadingView;
    private ImageView closeButton;
    private RelativeLayout retryLayout;
    private AppCompatButton retryButton;

    public RequestServiceFormFragment() {
    }

    /**
     * Entry of the type spinner; ArrayAdapter renders each item through toString, so the spinner
     * shows the label while the id is used for the service filter.
     */
    public class ServiceType {
        private String id;
        private String label;

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public ServiceType(String id, String label) {
            this.id = id;
            this.label = label;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ServiceType) {
                ServiceType aux = (ServiceType) o;
                if (aux.getLabel().equals(label) && aux.getId() == this.id) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Called from both text watchers, both spinner listeners and after loads. It first disables
     * the card, then re-enables it only when all five checks pass, so each call leaves the button
     * matching the current fields. The contact check uses the chosen Contact's name when one is
     * set, and otherwise whatever text is typed, so a free-typed name is enough.
     */
    private void refreshOkButton() {

        String contactName = selectedContact == null ? contactAutoComplete.getText().toString() : selectedContact.getTel_cnombre();

        okButton.setEnabled(false);
        // Grey disabled colour; lockedColor below marks the enabled state.
        okButton.setCardBackgroundColor(getContext().getColor(R.color.buttonDisabled));

        // The type list starts with the "-1" prompt and the service list with an empty-description
        // entry, which keep this false until real data is chosen. A type without services leaves
        // the service spinner with no selected item, which also keeps it false.
        if (contactName.length() > 0 && !((ServiceType) typeSpinner.getSelectedItem()).getId().equals("-1") && serviceSpinner.getSelectedItem() != null && ((Service) serviceSpinner.getSelectedItem()).getTip_cdescripcion().length() > 0 && observationEdit.getText().toString().length() > 0) {
            okButton.setEnabled(true);
            okButton.setCardBackgroundColor(getContext().getColor(R.color.lockedColor));
        }
    }

    /**
     * Requests page 1 of the account's phone entries, capped at 200. The response must be a JSON
     * array, and each element is parsed into a Contact and appended to contactList. The first
     * entry that fails to parse stops the loop and shows the retry layout, leaving the entries
     * already added in the list and the autocomplete not rebound.
     */
    private void loadContacts() {

        String port = String.valueOf(RenvaTroApplication.getServer().getPort());
        String url = RenvaTroApplication.getServer().getAddress() + ":" + port;
        String token = RenvaTroApplication.getAccount().getToken();

        url += String.format("/rest/cuenta/%s/Telefono?page=1&start=0&limit=200", RenvaTroApplication.getAccount().getAccountId());
        RestRequest req = new RestRequest(url, token, new ResponseCallback() {
            @Override
            public void onResponse(boolean isOk, String response) {

                // showLoading is called only by createService in this class, but any response
                // arriving while the loading view is visible hides it.
                if (loadingView.isShown()) {
                    hideLoading();
                }

                if (isOk) {
                    try {

                        JSONArray array = new JSONArray(response);
                        for (int i = 0; i < array.length(); i++) {
                            Contact contact = new Contact();
                            if (contact.parseJson(array.getJSONObject(i))) {
                                contactList.add(contact);
                            } else {
                                retryLayout.setVisibility(View.VISIBLE);
                                return;
                            }
                        }

                        // Enabled only after a full parse; the prompt branch of the type listener
                        // disables it again.
                        contactAutoComplete.setEnabled(true);
                        refreshOkButton();
                        setupContactAdapter();
                    } catch (Exception e) {
                        e.printStackTrace();
                        retryLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    retryLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        req.execute();
    }

    /**
     * Requires selectedType to be non-null, which the type listener guarantees before calling. The
     * type id goes into the tip_ntipo filter, so choosing the corrective entry sends value 1.
     * Results are sorted by description and capped at 500. The response must be an object whose
     * "rows" array holds the services.
     */
    private void loadServices() {

        String port = String.valueOf(RenvaTroApplication.getServer().getPort());
        String url = RenvaTroApplication.getServer().getAddress() + ":" + port;
        String token = RenvaTroApplication.getAccount().getToken();

        url += "/rest/search/t_tiposervicio?_dc=1606245183840&page=1&start=0&limit=500&sort=" +
                "[{\"property\":\"tip_cdescripcion\",\"direction\":\"ASC\"}]&filter=[{\"property\":\"tip_ntipo\",\"value\":"+selectedType.getId()+"}]";

        RestRequest req = new RestRequest(url, token, new ResponseCallback() {

            @Override
            public void onResponse(boolean isOk, String response) {

                if (loadingView.isShown()) {
                    hideLoading();
                }

                if (isOk) {
                    try {
                        JSONObject json = new JSONObject(response);
                        JSONArray rows = json.getJSONArray("rows");
                        for (int i = 0; i < rows.length(); i++) {
                            Service service = new Service();
                            if (service.parseJson(rows.getJSONObject(i))) {
                                serviceList.add(service);
                            } else {
                                retryLayout.setVisibility(View.VISIBLE);
                                return;
                            }
                        }
                        serviceSpinner.setEnabled(true);
                        // Swaps the placeholder card for the real spinner only once the services
                        // have loaded.
                        selectServiceCard.setVisibility(View.GONE);
                        serviceSpinner.setVisibility(View.VISIBLE);
                        // A fresh adapter over the new serviceList lets the spinner select its
                        // first entry, which reaches the service listener and starts the contact
                        // load.
                        setupServiceAdapter();
                    } catch (Exception e) {
                        e.printStackTrace();
                        retryLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    retryLayout.setVisibility(View.VISIBLE);
                }
            }

        });
        req.execute();
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * An enabled OK card means the form was complete, so the failure is treated as a failed submit
     * and the request is sent again; otherwise the service load is repeated, and its selection in
     * turn reloads the contacts.
     */
    private void onRetryClicked(View view) {
        if (okButton.isEnabled()) {
            createService();
        } else {
            // Starts from an empty list, as a type selection does, so the services are not added twice.
            serviceList = new ArrayList<>();
            loadServices();
        }
        // Hidden right after the request starts; the callback runs later and can show it again on
        // another failure.
        retryLayout.setVisibility(View.INVISIBLE);
    }

    private void onCloseClicked(View view) {
        getParentFragmentManager().popBackStack();
    }

    private void onOkClicked(View view) {
        createService();
    }

    /**
     * Precondition: the service spinner holds a selected Service, which an enabled OK card
     * guarantees. The contact name and the observations pass through Uri.encode so spaces or '&'
     * cannot split the query; for example "A & B" becomes "A%20%26%20B". The phone id comes from
     * Session and the account from the fragment arguments, not from the application account used
     * by the loads.
     */
    private void createService() {

        String port = String.valueOf(RenvaTroApplication.getServer().getPort());
        String url = RenvaTroApplication.getServer().getAddress() + ":" + port;
        String token = RenvaTroApplication.getAccount().getToken();
        String tel_iid = Session.getPhoneId();

        String contactName = selectedContact == null ? contactAutoComplete.getText().toString() : selectedContact.getTel_cnombre();

        url += "/rest/search/sertecCreaDesdeSp";
        url += "?tel_iid=" + tel_iid;
        url += "&stc_iid_cuenta=" + accountId;
        url += "&tip_idKey=" + ((Service) serviceSpinner.getSelectedItem()).getTip_idKey();
        url += "&stc_ccontacto=" + Uri.encode(contactName);
        url += "&stc_mobservaciones=" + Uri.encode(observationEdit.getText().toString());
        url += UrlParams.buildQuery(false);

        showLoading();
        RestRequest req = new RestRequest(url, token, new ResponseCallback() {

            @Override
            public void onResponse(boolean isOk, String response) {

                if (loadingView.isShown()) {
                    hideLoading();
                }

                if (isOk) {
                    try {
                        JSONObject json = new JSONObject(response);
                        JSONArray rows = json.getJSONArray("rows");
                        for (int i = 0; i < rows.length(); i++) {
                            CreatedService createdService = new CreatedService();
                            if (createdService.parseJson(rows.getJSONObject(i))) {
                                // One toast for each parsed row, showing the id the server gave
                                // the created service.
                                Toast.makeText(getContext(), getString(R.string.awcc_technical_service_service_created_success, createdService.getId()), Toast.LENGTH_LONG).show();
                            } else {
                                retryLayout.setVisibility(View.VISIBLE);
                                return;
                            }
                        }
                        contactAutoComplete.setEnabled(true);
                        refreshOkButton();
                        setupContactAdapter();
                    } catch (Exception e) {
                        e.printStackTrace();
                        retryLayout.setVisibility(View.VISIBLE);
                        // Returning here keeps the form visible with the retry layout instead of
                        // moving on to the confirmation.
                        return;
                    }

                    // The confirmation layout replaces the form only after every row has parsed.
                    formLayout.setVisibility(View.GONE);
                    requestedServiceLayout.setVisibility(View.VISIBLE);

                    // Pops the form after 2000 ms so the confirmation stays readable.
                    new Handler().postDelayed(() -> closeForm(), 2000);
                } else {
                    retryLayout.setVisibility(View.VISIBLE);
                }
            }

            private void closeForm() {
                // The user may have closed the form already, within the 2 s.
                if (isAdded()) {
                    getParentFragmentManager().popBackStack();
                }
            }
        });
        req.execute();
    }

    /**
     * Binds the autocomplete to the current contactList. Each keystroke re-runs refreshOkButton,
     * because typed text alone can satisfy the contact check.
     */
    private void setupContactAdapter() {
        ArrayAdapter<Contact> adapter = new ArrayAdapter<Contact>(getContext(), android.R.layout.simple_dropdown_item_1line, contactList);
        contactAutoComplete.setAdapter(adapter);

        contactAutoComplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshOkButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * The same row layout serves both the closed spinner and its drop-down.
     */
    private void setupServiceAdapter() {
        ArrayAdapter<Service> adapter = new ArrayAdapter<Service>(getContext(), R.layout.spinner_item, serviceList);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        serviceSpinner.setAdapter(adapter);
    }

    /**
     * The first entry, id "-1", is the prompt, and refreshOkButton rejects it. Ids "0" to "2" are
     * sent as the service filter value.
     */
    private void setupTypeSpinner() {
        ArrayList<ServiceType> typeList = new ArrayList<>();
        typeList.add(new ServiceType("-1", getString(R.string.select_type_service)));
        typeList.add(new ServiceType("0", getString(R.string.awcc_technical_service_service_type_preventive)));
        typeList.add(new ServiceType("1", getString(R.string.awcc_technical_service_service_type_corrective)));
        typeList.add(new ServiceType("2", getString(R.string.awcc_technical_service_service_type_installation)));
        ArrayAdapter<ServiceType> adapter = new ArrayAdapter<ServiceType>(getContext(), R.layout.spinner_item, typeList);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        typeSpinner.setAdapter(adapter);
    }

    /**
     * The observation watcher reads the spinners and the autocomplete through refreshOkButton; it
     * only fires on text changes, which come after all views below are bound. The final
     * refreshOkButton call does need every view to be bound first.
     */
    protected void bindViews(View v) {


        formLayout = v.findViewById(R.id.llFormServicio);
        requestedServiceLayout = v.findViewById(R.id.llServicioSolicitado);

        loadingView = v.findViewById(R.id.view_loading);
        closeButton = v.findViewById(R.id.btnCerrar);

        retryLayout = v.findViewById(R.id.layoutReintentarDispositivos);

        retryButton = v.findViewById(R.id.buttonReintentarDispositivos);
        retryButton.setOnClickListener(v1 -> onRetryClicked(v1));

        closeButton.setOnClickListener(v1 -> onCloseClicked(v1));

        typeServiceText = v.findViewById(R.id.textViewTypeService);

        serviceText = v.findViewById(R.id.textViewService);
        contactText = v.findViewById(R.id.textViewContact);
        observationText = v.findViewById(R.id.textViewObser);
        observationEdit = v.findViewById(R.id.editTextObser);

        titleText = v.findViewById(R.id.tvTitle);

        observationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshOkButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        selectServiceCard = v.findViewById(R.id.cvSelectService);

        okButton = v.findViewById(R.id.buttonOk);
        okButton.setOnClickListener(v1 -> onOkClicked(v1));


        if (!accountName.isEmpty()) {
            // The account name is appended directly after the layout's title text, with no
            // separator added.
            titleText.setText(String.format("%s%s", titleText.getText().toString(), accountName));
        }

        typeSpinner = v.findViewById(R.id.spinnerTypeService);
        serviceSpinner = v.findViewById(R.id.spinnerService);
        contactAutoComplete = v.findViewById(R.id.autoCompleteTextContact);

        setupTypeSpinner();

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ids are numeric strings from setupTypeSpinner, so parseInt succeeds; "-1"
                // selects the reset branch.
                selectedType = (ServiceType) parent.getSelectedItem();

                int type = Integer.parseInt(selectedType.getId());
                if (type != -1) {
                    serviceList = new ArrayList<>();
                    loadServices();
                } else {
                    // Going back to the prompt hides the service spinner behind the placeholder
                    // card and disables and empties the contact choices.
                    serviceSpinner.setEnabled(false);
                    serviceSpinner.setVisibility(View.GONE);
                    selectServiceCard.setVisibility(View.VISIBLE);

                    contactAutoComplete.setEnabled(false);
                    contactAutoComplete.clearListSelection();
                    contactList = new ArrayList<>();
                }
                refreshOkButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each service selection discards the previous contacts and fetches them again
                // before the OK card is re-checked.
                selectedService = (Service) parent.getSelectedItem();
                contactList = new ArrayList<>();
                loadContacts();
                refreshOkButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Empty placeholder entry shown before a service type is chosen
        Service selectFirst = new Service();
        selectFirst.setId("-1");
        selectFirst.setTip_cdescripcion("");
        serviceList.add(selectFirst);
        // Binding the adapter over the placeholder-only list keeps the service check false before
        // any type is chosen.
        setupServiceAdapter();

        // Sets the initial disabled state, since the type spinner starts on the prompt.
        refreshOkButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.request_service_form, container, false);
        Log.d(TAG, "onCreate");

        // getArguments must be non-null and contain "idCuenta"; RequestServiceFragment supplies it
        // when opening this form.
        accountId = getArguments().getString("idCuenta");

        if (getArguments().containsKey("name")) {
            accountName = getArguments().getString("name");
        }

        bindViews(view);
        return view;
    }
}
