/*
 * Lists the accounts of the requested type and opens the service form for one of them.
 * loadAccounts fetches them from the server's sertecCuentas search using the account token. It
 * fills the list with "number - name" labels and keeps the Account objects in a list aligned with
 * those rows, so a tapped row position picks its Account directly. The retry button runs the same
 * load again.
 */
package com.renvatro.android.smartpanicsNG.features.requestservice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.model.accounts.Account;
import com.renvatro.android.smartpanicsNG.domain.model.accounts.AccountsResponse;

import java.util.ArrayList;
import java.util.List;

import json.JsonParser;
import rest.ResponseCallback;
import rest.RestRequest;

/**
 * Picks the account of one kind (argument "typeAcount": "fixes", "mobiles" or "video") for which a
 * technical service is requested; a tap opens the request form for that account in this frame.
 */
public class RequesServiceSelectFragment extends Fragment {

    private View loadingView, retryView, noAccountsCard;
    private ListView accountsList;
    private List<Account> accounts = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_request_service_select, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.view_loading);
        retryView = view.findViewById(R.id.view_retry);
        noAccountsCard = view.findViewById(R.id.cvNoAccounts);
        accountsList = view.findViewById(R.id.listCuentas);
        view.findViewById(R.id.btnCerrar).setOnClickListener(v -> getParentFragmentManager().popBackStack());
        view.findViewById(R.id.btn_retry).setOnClickListener(v -> loadAccounts());
        accountsList.setOnItemClickListener((parent, row, position, id) -> openForm(accounts.get(position)));
        loadAccounts();
    }

    private void loadAccounts() {
        retryView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        // The fragment must be created with a "typeAcount" argument, and its value goes into the
        // query unchanged.
        String url = RenvaTroApplication.getServer().getAddress() + ":" + RenvaTroApplication.getServer().getPort()
                + "/rest/search/sertecCuentas?tipo=" + getArguments().getString("typeAcount");
        new RestRequest(url, RenvaTroApplication.getAccount().getToken(), new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                // The reply can arrive after the view is destroyed; returning then keeps the
                // callback from touching detached views.
                if (getView() == null) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                try {
                    if (!success) {
                        // A failed request is thrown into the catch below, so network failures and
                        // unparseable replies end the same way, with the retry view.
                        throw new IllegalStateException(response);
                    }
                    accounts = new JsonParser().fromJson(response, AccountsResponse.class).getRows();
                    List<String> names = new ArrayList<>();
                    for (Account account : accounts) {
                        names.add(account.getNumeroCuenta() + " - " + account.getNombre());
                    }
                    accountsList.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.spinner_item, names));
                    // An empty result is still a success: the list stays empty and the no-accounts
                    // card appears instead of the retry view.
                    noAccountsCard.setVisibility(accounts.isEmpty() ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                    retryView.setVisibility(View.VISIBLE);
                }
            }
        }).execute();
    }

    private void openForm(Account account) {
        Fragment form = new RequestServiceFormFragment();
        Bundle args = new Bundle();
        args.putString("idCuenta", account.getId());
        args.putString("name", account.getNombre());
        form.setArguments(args);
        // The form replaces this fragment in the same container, and because of the back-stack
        // entry, back returns to the account list; the form gets the account id and name as
        // idCuenta and name.
        getParentFragmentManager().beginTransaction().replace(getId(), form).addToBackStack(null).commit();
    }
}
