/*
 * Turns a list of outbound call rows into RecyclerView items. onCreateViewHolder inflates
 * item_llamada_cuenta and caches its three labels in a view holder, and onBindViewHolder fills
 * them from the row at the given position. The list is kept as given, so the adapter shows
 * whatever the caller's list holds.
 */
package app.calls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.OutboundCall;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class OutboundCallsAdapter extends RecyclerView.Adapter<OutboundCallsAdapter.OutboundCallViewHolder> {
    /**
     * Day and month without zero padding, a 24-hour hour, and an AM/PM marker. One instance is
     * shared by all binds of this adapter.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("d/M/yyyy H:mm:ss a", Locale.US);

    List<OutboundCall> items;
    Context context;

    public OutboundCallsAdapter(Context context, List<OutboundCall> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(OutboundCallViewHolder viewHolder, int i) {
        OutboundCall item = items.get(i);

        viewHolder.nameLabel.setText(item.getDestino());

        // The date label is only written when a date exists; otherwise its previous text stays.
        if (item.getFecha() != null)
            viewHolder.dateTimeLabel.setText(dateFormat.format(item.getFecha()));

        // Phone and operator are joined by one space, so "5551234" and "A" give "5551234 A".
        viewHolder.infoLabel.setText(String.format("%s %s", item.getTelefono(), item.getOperador()));
    }

    public static class OutboundCallViewHolder extends RecyclerView.ViewHolder {

        TextView dateTimeLabel;
        TextView nameLabel;
        TextView infoLabel;

        public OutboundCallViewHolder(View v) {
            super(v);

            this.dateTimeLabel = v.findViewById(R.id.labelDateTime);
            this.nameLabel = v.findViewById(R.id.labelName);
            this.infoLabel = v.findViewById(R.id.labelInfo);
        }
    }

    @Override
    public OutboundCallViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_llamada_cuenta, viewGroup, false);

        OutboundCallViewHolder vh = new OutboundCallViewHolder(v);
        return vh;
    }

}
