/*
 * Shows an account's technical-service tickets, fetched from a REST search endpoint, in a list
 * that can be narrowed by ticket state. onViewCreated wires the views, builds six state filters,
 * and then either fetches tickets with loadServices or rebuilds the list from a response kept in
 * the saved state. showServices parses a response into a TicketPage and hands its rows to a
 * TicketListAdapter together with the current filters. The filter panel's StatusFilterAdapter
 * works on a separate copy of the filters, which is written back into the filters field and pushed
 * to the list adapter only when the apply card is tapped. The raw response string is the state
 * kept across recreation, and it is cleared when it fails to parse.
 */
package app.servicefilter;

import json.JsonParser;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.reflect.TypeToken;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.FilterItem;
import com.renvatro.android.smartpanicsNG.domain.awcc.Ticket;
import com.renvatro.android.smartpanicsNG.domain.awcc.TicketPage;

import app.account3.AccountFragment;
import app.device.UrlParams;

import rest.RestRequest;
import rest.ResponseCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccountServicesFragment extends Fragment {
	
	private static final String logTag = "i";
		
	private SwipeRefreshLayout swipeContainer;
	private final int requestCode = 2001;
	private RelativeLayout retryLayout;
	private RelativeLayout loadingLayout;
	private AppCompatButton retryButton;
	private ListView ticketList;
	private TicketPage ticketPage;
	String accountId;
	/**
	 * Raw body of the last successful response. The empty string means none is held, so
	 * onViewCreated fetches again instead of parsing it.
	 */
	private String restResponse = "";
	/**
	 * Filters applied to the list. parseFilters replaces this list as a whole, and every new
	 * TicketListAdapter is built from its current value, so a chosen filtering carries over to
	 * later reloads.
	 */
	private List<FilterItem> filters;
	private ImageView filterButton;
	private LinearLayout filterPanel;
	private LinearLayout filterListPanel;
	private ImageView closeFilterButton;
	TextView filterText;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saving the raw text lets a recreated fragment redraw the list without sending another
		// request.
		outState.putString("REST_RESPONSE", restResponse);
		super.onSaveInstanceState(outState);
	}

	public void onViewCreated(View rootView, Bundle savedInstanceState) {	
		super.onViewCreated(rootView, savedInstanceState);

		// The account id must be read before loadServices runs below, because it goes into the
		// request's filter parameter.
		if(getArguments()!=null)
			accountId = getArguments().getString(AccountFragment.KEY_ACCOUNT_ID);
		
		((android.widget.TextView) rootView.findViewById(R.id.labelAccount)).setText(getArguments().getString(AccountFragment.KEY_ACCOUNT_NAME));
		((TextView) rootView.findViewById(R.id.text_title)).setText(getArguments().getString(AccountFragment.KEY_TITLE));	
		
		ImageView closeButton = rootView.findViewById(R.id.btnCerrar);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onCloseClicked(view);
			}
		});		

		// Six filters keyed by the state codes "1" to "6", which TicketListAdapter compares with
		// each ticket's state. A third argument of 1 enables a filter, so states 1, 2, 3 and 6
		// start shown and states 4 and 5 start hidden.
		filters = new ArrayList<>();
		filters.add( new FilterItem(getString(R.string.pending), "1", 1) );
		filters.add( new FilterItem(getString(R.string.assigned), "2", 1) );
		filters.add( new FilterItem(getString(R.string.in_execution), "3", 1) );
		filters.add( new FilterItem(getString(R.string.finished), "4", 0) );
		filters.add( new FilterItem(getString(R.string.cancelled), "5", 0) );
		filters.add( new FilterItem(getString(R.string.on_my_way_android), "6", 1) );

		filterText = rootView.findViewById(R.id.frag_ubi_txt_filter);
		filterText.setText(String.format(Locale.US, "%s: %s, %s, %s", getString(R.string.filters), getString(R.string.pending), getString(R.string.assigned), getString(R.string.in_execution)));

		swipeContainer = rootView.findViewById(R.id.swipeContainer);
		retryLayout = rootView.findViewById(R.id.layoutReintentar);		
		retryButton = rootView.findViewById(R.id.buttonReintentar);
		retryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onRetryClicked(view);
			}
		});		
		
		ticketList = rootView.findViewById(R.id.listContactos);

        ticketList.setDividerHeight(0);
		ticketList.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
			}
		});
		
		loadingLayout = rootView.findViewById(R.id.loading);
		loadingLayout.setVisibility(View.GONE);
		
		// Restore the REST_RESPONSE
		if( savedInstanceState != null && savedInstanceState.containsKey("REST_RESPONSE") ) {
			restResponse = savedInstanceState.getString("REST_RESPONSE");
		}

		// Logic to refresh the ListView
		swipeContainer.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
		    @Override
		    public void onRefresh() {
				// A pull-to-refresh empties the shown list first and then fetches again.
				resetAdapter();
		    }
		});
		swipeContainer.setColorSchemeResources(R.color.darkGrayRenvaTro, R.color.grayRenvaTro,
								R.color.darkGrayRenvaTro, R.color.black );
		// A held response is parsed again instead of fetched. Either call needs the filters built
		// above, because showServices passes them to the adapter.
		if (restResponse.equals("")) {
			loadServices();
		}
		else {
			showServices(restResponse);
		}

		filterPanel = rootView.findViewById(R.id.llFiltro);
		filterListPanel = rootView.findViewById(R.id.llFiltroLista);
		closeFilterButton = rootView.findViewById(R.id.ivCerrarFiltro);
		filterButton = rootView.findViewById(R.id.ivFiltro);
		filterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showFilterPanel(v);
			}
		});
		closeFilterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideFilterPanel(v);
			}
		});

		// This must run after filters is built, since it copies that list.
		setupFilterList(rootView);
	}

	/**
	 * Swaps in an empty adapter that keeps the current filters while the new request runs. If no
	 * page has been loaded yet, only the request is sent.
	 */
	private void resetAdapter() {
		if (ticketPage != null) {
			ticketPage.setRows(new ArrayList<Ticket>());
			ticketList.setAdapter(new TicketListAdapter(getActivity(), ticketPage.getRows(), filters));
		}
		loadServices();
	}

	private void setupFilterList(View rootView) {
		RecyclerView mRecyclerView = rootView.findViewById(R.id.listFilters);
		CardView applyButton = rootView.findViewById(R.id.cvAceptarFiltroEstado);

		// Instanciar lista
		Type listType = new TypeToken<List<FilterItem>>(){}.getType();
		// The JSON round trip gives the panel its own FilterItem objects, so toggling and applying
		// in the panel changes nFilters and leaves the objects in filters alone until parseFilters
		// replaces that field.
		String jsonNfilters = new JsonParser().toJson(filters);
		final List<FilterItem> nFilters = new JsonParser().fromJson(jsonNfilters, listType);

		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
		mRecyclerView.setNestedScrollingEnabled(false);
		mRecyclerView.setLayoutManager(mLayoutManager);

		final StatusFilterAdapter adapter = new StatusFilterAdapter(getActivity(), nFilters);
		// Preselects each row whose filter is enabled, so the panel opens matching the starting
		// filters. With the defaults, rows 0, 1, 2 and 5 start checked.
		for (int i = 0; i < nFilters.size(); i++) {
			if (nFilters.get(i).getEnabled()==1) {
				adapter.setSelected(i, true);
			}
			else {
				adapter.setSelected(i, false);
			}
		}
		mRecyclerView.setAdapter(adapter);

		applyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				applyFilterSelection(adapter, nFilters, view);
			}
		});
	}

	/**
	 * Rebuilds the enabled flags in nFilters from the adapter's checked rows. All flags are
	 * cleared, then each selected index is set to 1; for example, checked rows [0, 3] enable only
	 * states "1" and "4". The copy is then serialized and parsed into a new filters list, so the
	 * two lists share no objects afterwards. The panel closes even when adapter is null.
	 */
	private void applyFilterSelection(StatusFilterAdapter adapter, final List<FilterItem> nFilters, View view) {
		if (adapter != null) {
			// Resetear seleccionados
			for (int i = 0; i < nFilters.size(); i++) {
				nFilters.get(i).setEnabled(0);
			}

			// Puestos seleccionados
			List<Integer> selectedPositions = adapter.getSelectedPositions();

			for (Integer index : selectedPositions) {
				nFilters.get(index).setEnabled(1);
			}

			// Nueva lista de filtros
			String jsonNfilters = new JsonParser().toJson(nFilters);
			this.parseFilters(jsonNfilters);
		}

		// Cerrar panel de filtros
		filterListPanel.setVisibility(View.GONE);
		filterPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Pushes filters into the list adapter, which filters its tickets again, then shows the
	 * adapter's joined names of the enabled filters. With none enabled, the text ends right after
	 * the colon.
	 */
	private void updateFilterSummary() {
		if (this.filters != null) {
			// With no page loaded yet, an empty list carries the filters until one is.
			if (ticketList.getAdapter() == null) ticketList.setAdapter(new TicketListAdapter(getActivity(), new ArrayList<Ticket>(), filters));
			((TicketListAdapter) ticketList.getAdapter()).applyFilters(filters);
			filterText.setText( String.format(Locale.US, "%s: %s", getString(R.string.filters),
					((TicketListAdapter) ticketList.getAdapter()).getFilterSummary()) );
		}
	}

	private void parseFilters(String json) {
		Type listType = new TypeToken<List<FilterItem>>(){}.getType();

		JsonParser parser = new JsonParser();
		filters = parser.fromJson(json, listType);

		updateFilterSummary();
	}

	/**
	 * The collapsed summary bar and the expanded filter list are swapped so that only one of them
	 * is visible.
	 */
	private void showFilterPanel(View view) {
		filterPanel.setVisibility(View.GONE);
		filterListPanel.setVisibility(View.VISIBLE);
	}

	private void hideFilterPanel(View view) {
		filterListPanel.setVisibility(View.GONE);
		filterPanel.setVisibility(View.VISIBLE);
	}

	private void onRetryClicked(View view) {
		loadServices();
	}


	private void onCloseClicked(View view) {
		// Closing pops the top entry of the parent manager's back stack.
		getParentFragmentManager().popBackStack();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
				
		Log.d(logTag, "onCreate");
		
		View rootView = inflater.inflate(R.layout.account_technicalservice_fragement, container, false);
		return rootView;
	}
	
	
	/**
	 * Hides the retry view, starts the refresh spinner and sends a GET carrying the session token
	 * for up to 100 of this account's tickets, most recently modified first. The callback either
	 * keeps and shows the response, or shows a toast and stops the spinner.
	 */
	public void loadServices() {
		
		retryLayout.setVisibility(View.GONE);
		// Posted, so the spinner is set from the view's message queue rather than during this
		// call.
		swipeContainer.post(new Runnable() {
			@Override
			public void run() {
				swipeContainer.setRefreshing(true);
			}
		});	
		
		String servicePort = String.valueOf(RenvaTroApplication.getServerConfig().getServerPort());
		String baseUrl = RenvaTroApplication.getServerConfig().getServerUrl() + ":" + servicePort + "/Rest/search/ServTec";
		
		// The sort and filter values are JSON arrays URL-encoded into query parameters. accountId
		// is joined into the filter as text, so a null id is sent as the word null.
		String getParameters = "page=1&start=0&limit=100"
				+ "&sort=" + Uri.encode("[{\"property\":\"stc_dfecha_modificacion\",\"direction\":\"DESC\"}]")
				+ "&filter=" + Uri.encode("[{\"property\":\"stc_iid_cuenta\",\"value\":\"" + accountId +"\"}]");
		
		String url = baseUrl + "?" + getParameters + UrlParams.buildQuery(false);
		String token = RenvaTroApplication.getSession().getTicket();		

		RestRequest request = new RestRequest(url, token, new ResponseCallback() {

            @Override
            public void onResponse(final boolean success, final String response) {

            	// When getActivity() returns null, the response is dropped and no view is touched.
            	if( getActivity() == null ) return;
            	
                if(loadingLayout!=null) loadingLayout.setVisibility(View.GONE);
                
                if( success ) {
                	// Stored before parsing. showServices clears it again if the text does not
                	// parse.
                	restResponse = response;
                    showServices(response);
                }
                else {
                	// On failure, restResponse keeps its earlier value and the list keeps its
                	// current adapter.
                	Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
        			swipeContainer.setRefreshing(false);
                }

            }
        });
		
		request.execute();		
	}

	
	/**
	 * Each call builds a new adapter from the parsed page's rows and the current filters field, so
	 * a filter choice made earlier still applies after a reload.
	 */
	void showServices(String response) {		
		// A response that fails to parse shows the connection error and is not kept.
		try {
			ticketPage = new JsonParser().fromJson(response, TicketPage.class);
			ticketList.setAdapter(new TicketListAdapter(getActivity(), ticketPage.getRows(), filters));
			
			swipeContainer.setRefreshing(false);
		}
		catch(Exception e) {
			e.printStackTrace();
			restResponse = "";
			Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
			swipeContainer.setRefreshing(false);
		}
	}
	
}
