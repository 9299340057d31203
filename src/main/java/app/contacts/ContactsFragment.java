/*
 * Shows the phone contacts of one account, fetched as JSON over REST, and offers to call one after
 * a confirmation dialog. onViewCreated wires the views, restores the saved raw response and page,
 * then either re-renders that response or fetches a new one. loadContacts sends the request, and a
 * successful reply is kept in restResponse and parsed by showContacts. showContacts replaces the
 * adapter on page 1 and appends on later pages. Scrolling to the bottom raises currentPage and
 * loads again while fewer contacts are held than totalCount; a swipe resets everything and reloads
 * from page 1.
 */
package app.contacts;

import app.account3.AccountFragment;

import json.JsonParser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.device.UrlParams;

import com.google.gson.reflect.TypeToken;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.AccountContact;

import rest.RestRequest;
import rest.ResponseCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import zg.ConfirmDialog;

public class ContactsFragment extends Fragment {
	
	private static final String TAG = "g";
	
	private ArrayList<AccountContact> contacts = new ArrayList<AccountContact>();
	private RelativeLayout emptyLayout;
	private AppCompatButton retryButton;
	private ListView listView;
	private RelativeLayout loadingLayout;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Raw JSON of the last successful reply; the empty string means nothing has been loaded yet.
	 */
	private String restResponse = "";
	
	String accountId;
	
	int currentPage = 1;
	/**
	 * Set from the size of the last parsed reply and compared with contacts.size() to decide
	 * whether scrolling loads more.
	 */
	long totalCount = 0;

	/**
	 * Saving the raw reply lets a recreated view show the same contacts again without a network
	 * call.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("REST_RESPONSE", restResponse);
		outState.putInt("CURRENT_PAGE", currentPage);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
		if (getArguments() != null) {
			accountId = getArguments().getString(AccountFragment.KEY_ACCOUNT_ID);
		}
		TextView labelAccountName = rootView.findViewById(R.id.labelAccount);
		labelAccountName.setText(getArguments().getString(AccountFragment.KEY_ACCOUNT_NAME));

		TextView tv_title = rootView.findViewById(R.id.text_title);
		tv_title.setText(getArguments().getString(AccountFragment.KEY_TITLE));
		
		ImageView btnCerrar = rootView.findViewById(R.id.btnCerrar);
		btnCerrar.setOnClickListener(view -> onCloseClick(view));

		swipeRefresh = rootView.findViewById(R.id.swipeContainer);
		emptyLayout = rootView.findViewById(R.id.layoutReintentarContactos);
		retryButton = rootView.findViewById(R.id.buttonReintentarContactos);
		retryButton.setOnClickListener(view -> onRetryClick(view));

		listView = rootView.findViewById(R.id.listContactos);
		listView.setDividerHeight(0);		
		listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
		listView.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view,int scrollState) {}
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True when the last row is visible; for example first 5 plus 10 visible equals 15
				// total. Skipped while a refresh is running, so only one load is triggered at a
				// time.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					if(!swipeRefresh.isRefreshing()) {
						 long total = contacts.size();
						 if(total < totalCount) {
							 currentPage++;
							 loadContacts();
						 }
					}
				}
			}
		});
		
		loadingLayout = rootView.findViewById(R.id.loading);
		// Hidden from the start; loading progress is shown by the swipe indicator instead.
		loadingLayout.setVisibility(View.GONE);
		
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey("REST_RESPONSE")) {
				restResponse = savedInstanceState.getString("REST_RESPONSE");
			}
			if(savedInstanceState.containsKey("CURRENT_PAGE")) {
				currentPage = savedInstanceState.getInt("CURRENT_PAGE");
			}
		}
		
		swipeRefresh.setOnRefreshListener(() -> resetAndLoad());
		swipeRefresh.setColorSchemeResources(R.color.darkGrayRenvaTro, R.color.grayRenvaTro, R.color.darkGrayRenvaTro, R.color.black);

		// An empty saved reply triggers a fetch; otherwise the restored reply is parsed directly
		// and no request is sent.
		if(restResponse.equals("")) {
			loadContacts();
		} else {
			showContacts(restResponse);
		}
	}

	private void onCloseClick(View view) {
		getParentFragmentManager().popBackStack();
	}

	private void onRetryClick(View view) {
		loadContacts();
	}

	private void onItemClick(AdapterView parent, View view, int position, long id) {
		confirmCall(position);
	}

	/**
	 * Pull-to-refresh handler. It clears page, count and list and attaches an empty adapter so old
	 * rows disappear before the new reply arrives.
	 */
	private void resetAndLoad() {
		currentPage = 1;
		totalCount = 0;
		contacts = new ArrayList<>();
		listView.setAdapter(new ContactAdapter(getActivity(), contacts));
		loadContacts();
	}

	public void loadContacts() {		
		emptyLayout.setVisibility(View.GONE);
		// Posted to the view's message queue, so the indicator is switched on from the UI thread
		// after current work finishes.
		swipeRefresh.post(new Runnable() {
			@Override
			public void run() {
				swipeRefresh.setRefreshing(true);
			}
		});

		String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
		String host = RenvaTroApplication.getServerConfig().getAddress();

		String sortColumn = "tel_norden";
		// The sort parameter is a URL-encoded JSON array asking for ascending order on the
		// tel_norden column.
		String sort = Uri.encode("[{\"property\":\"" + sortColumn + "\",\"direction\":\"ASC\"}]");
		// The query always carries page=1 and start=0, whatever currentPage holds; the UrlParams
		// query is appended after it.
		String url = host + ":" + port + "/Rest/Cuenta/" + accountId + "/Telefono?page=" + 1 + "&start=" + 0 + "&sort=" + sort;
		String params;
		params = UrlParams.buildQuery(false);
		url += params;

		String token = RenvaTroApplication.getSession().getToken();
		RestRequest request = new RestRequest(url, token, new ResponseCallback() {
			@Override
			public void onResponse(boolean success, String res) {
				// Returns early when getActivity() is null, before any view or Toast is touched.
				if (getActivity() == null) return;
				if(loadingLayout != null) 
					loadingLayout.setVisibility(View.GONE);
				if(success) {
					// Stored so onSaveInstanceState can hand it to a recreated view.
					restResponse = res;
					showContacts(res);
				} else {
					Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
					swipeRefresh.setRefreshing(false);
				}
			}
		});
		request.execute();
	}

	/**
	 * Parses the reply, sorts it in reverse natural order and sets totalCount to the number of
	 * entries in this reply. Any parse or sort exception shows the connection error toast and
	 * stops the refresh indicator.
	 */
	void showContacts(String res) {
		try {
			Type listType = new TypeToken<ArrayList<AccountContact>>() {	}.getType();
			JsonParser parser = new JsonParser();
			ArrayList<AccountContact> list = parser.fromJson(res, listType);
			Collections.sort(list,Collections.reverseOrder());
			totalCount = list.size();
			// Page 1 gets a fresh adapter and its own copy in contacts; later pages are appended
			// to both the adapter and contacts so positions stay aligned for confirmCall.
			if(currentPage == 1) {
				listView.setAdapter(new ContactAdapter(getActivity(), list));
				contacts = new ArrayList<AccountContact>(list);
			} else {
				for(AccountContact cont: list) {
					((ContactAdapter)listView.getAdapter()).add(cont);	
				}
				((ContactAdapter)listView.getAdapter()).notifyDataSetChanged();
				contacts.addAll(list);
			}
			swipeRefresh.setRefreshing(false);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
			swipeRefresh.setRefreshing(false);
			// Undoes the page increment made on scroll, so the next scroll to the bottom asks for
			// the same page again; page 1 stays the first page.
			if (currentPage > 1) currentPage--;
		}
	}
	
	/**
	 * Builds the dialog text from the phone at that position, so contacts must match the adapter's
	 * rows; the dialog's answer goes to onCallConfirmed.
	 */
	public void confirmCall(final int pos) {		
		new ConfirmDialog(requireContext(), null, getString(R.string.alert_call_contact, contacts.get(pos).getTelefono()), true, getString(R.string.call), value -> onCallConfirmed(pos, value)).show();
	}

	private void onCallConfirmed(int pos, Object value) {
		// The dialog reports its answer as a Boolean, and true means the user confirmed.
		boolean res = (boolean) value;
		if (res) {
			try {
				// Without CALL_PHONE permission the call is silently dropped; no permission
				// request is made.
				if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					return;
				} else {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					// The stored phone string is placed after "tel:" unchanged.
					callIntent.setData(Uri.parse("tel:" + contacts.get(pos).getTelefono()));
					startActivity(callIntent);
				}
			} catch (ActivityNotFoundException activityException) {
				// With no activity able to place the call, the failure is only logged.
				Log.e("Calling a Phone Number", "Call failed", activityException);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		return inflater.inflate(R.layout.account_contacts_fragment, container, false);
	}

}
