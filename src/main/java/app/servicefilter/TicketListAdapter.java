/*
 * Adapts a list of tickets to list rows, showing only tickets whose state code is among the
 * enabled filters. The constructor keeps the full list and filters it at once. applyFilters can be
 * called again to rebuild the visible subset and the comma-joined names of the enabled filters.
 * getCount, getItem and getView all read that subset rather than the list passed to the base
 * class.
 */
package app.servicefilter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.FilterItem;
import com.renvatro.android.smartpanicsNG.domain.awcc.Ticket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TicketListAdapter extends ArrayAdapter<Ticket> {
	Context context;	
	List<Ticket> allTickets;
	/**
	 * Subset of allTickets that is shown. getCount and getItem read it, so row positions index
	 * this list.
	 */
	List<Ticket> filteredTickets;
	String filterSummary;

	/**
	 * Day/month/year followed by a 12-hour clock with an AM/PM marker.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.US);

	public TicketListAdapter(Context context, List<Ticket> tasks, List<FilterItem> filters) {
		super(context, R.layout.item_servicio_tecnico_cuenta, tasks);	
		allTickets = tasks;
		this.context = context;
		this.filteredTickets = new ArrayList<>();

		applyFilters(filters);
	}


	/**
	 * Collects the state codes and names of filters whose enabled value is 1, then keeps tickets
	 * whose state equals one of those codes exactly. For example, enabling "1" and "2" keeps
	 * tickets in state "1" or "2". With no filter enabled, both the subset and the summary are
	 * empty.
	 */
	public void applyFilters(List<FilterItem> f) {
		ArrayList<String> selected = new ArrayList<>();
		ArrayList<String> selectedNames = new ArrayList<>();

		for(FilterItem fi : f) {
			if( fi.getEnabled()==1 ) {
				selected.add( fi.getState() );
				selectedNames.add( fi.getName() );
			}
		}

		this.filteredTickets = new ArrayList<>();
		for(Ticket t : allTickets) {
			if( selected.contains(t.getEstado()) ) {
				this.filteredTickets.add(t);
			}
		}

		this.filterSummary = TextUtils.join(", ", selectedNames);

		notifyDataSetChanged();
	}


	public String getFilterSummary() {
		return this.filterSummary;
	}


	@Override
	public Ticket getItem(int i) {
		return filteredTickets.get(i);
	}


	@Override
	public int getCount() {
		return filteredTickets.size();
	}

	
	@Override
	public long getItemId(int i) {
		// Ids are positions in the filtered list, so they change whenever the filters change.
		return i;
	}


	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		TicketViewHolder holder;		
		// The holder caches the four labels in the row's tag, so recycled rows skip the view
		// lookups.
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.item_servicio_tecnico_cuenta, null);	
			holder = new TicketViewHolder();
			holder.headerLabel = view.findViewById(R.id.labelHeader);
			holder.descriptionLabel = view.findViewById(R.id.labelDescription);
			holder.dateCreatedLabel = view.findViewById(R.id.labelFechaAlta);
			holder.dateEndLabel = view.findViewById(R.id.labelFechaFin);
			view.setTag(holder);
		} else {
			holder = (TicketViewHolder) view.getTag();
		}

		Ticket ticket = filteredTickets.get(i);

		// A state code outside "1" to "6" leaves the state text empty, so the header reads "#id -
		// ".
		String estado = "";
		if (ticket.getEstado().trim().equals("1")) {
			estado = context.getString(R.string.pending);
		} else if (ticket.getEstado().trim().equals("2")) {
			estado = context.getString(R.string.assigned);
		} else if (ticket.getEstado().trim().equals("3")) {
			estado = context.getString(R.string.in_execution);
		} else if (ticket.getEstado().trim().equals("4")) {
			estado = context.getString(R.string.finished);
		} else if (ticket.getEstado().trim().equals("5")) {
			estado = context.getString(R.string.cancelled);
		} else if (ticket.getEstado().trim().equals("6")) {
			estado = context.getString(R.string.on_my_way_android);
		}

		holder.headerLabel.setText("#" + ticket.getId() + " - "
				+ estado);

		holder.descriptionLabel.setText(String.valueOf(ticket.getDescripcion().trim()));

		// Cleared first, so a recycled row never keeps the previous ticket's dates.
		holder.dateCreatedLabel.setText("");
		if (ticket.getFechaAlta() != null) {
			holder.dateCreatedLabel.setText(dateFormat.format(ticket.getFechaAlta()));
		}

		holder.dateEndLabel.setText("");
		if (ticket.getFechaFinalizacion() != null) {
			String date = dateFormat.format(ticket.getFechaFinalizacion());
			// A formatted end date that contains 1900 is left blank instead of being shown.
			if (!date.contains("1900")) holder.dateEndLabel.setText(date);
		}		

		return view;
	}


	static class TicketViewHolder {
		TextView headerLabel;
		TextView descriptionLabel;
		TextView dateCreatedLabel;
		TextView dateEndLabel;
	}
}
