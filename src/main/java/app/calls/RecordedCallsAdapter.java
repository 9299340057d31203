/*
 * Turns a list of recorded call rows into tappable RecyclerView items. Each holder caches four
 * views from item_llamada_grabada_cuenta. On a tap, it passes its adapter position to a small
 * listener created in onCreateViewHolder, which forwards to the adapter's listener field and from
 * there to the caller. Binding fills the duration, the date, the alarm plus description, and a
 * title background colour taken from the row.
 */
package app.calls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.RecordedCall;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RecordedCallsAdapter extends RecyclerView.Adapter<RecordedCallsAdapter.RecordedCallViewHolder> {
    SimpleDateFormat dateFormat = new SimpleDateFormat("d/M/yyyy H:mm:ss a", Locale.US);
    private int selectedIndex = -1;
    List<RecordedCall> items;
    Context context;

    /**
     * Read at click time by each holder's wrapper, so a null listener makes taps do nothing rather
     * than fail.
     */
    protected ItemClickListener listener;

    public RecordedCallsAdapter(Context context, List<RecordedCall> items, ItemClickListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecordedCallViewHolder viewHolder, int i) {
        RecordedCall item = items.get(i);

        // The duration is inserted into the R.string.duration format resource.
        viewHolder.durationLabel.setText(context.getString(R.string.duration, item.getDuracion()));

        if (item.getFecha() != null)
            viewHolder.dateTimeLabel.setText(dateFormat.format(item.getFecha()));

        viewHolder.nameLabel.setText(String.format("%s %s", item.getAlarma(), item.getDescripcion()));

        // add a full alpha channel to the RGB color
        viewHolder.titleLayout.setBackgroundColor((int) Integer.parseInt(Integer.toHexString(item.getBackgroundColor()), 16) - 0x1000000);

    }

    public static class RecordedCallViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView dateTimeLabel;
        TextView nameLabel;
        TextView durationLabel;
        RelativeLayout titleLayout;

        ItemClickListener listener;

        public RecordedCallViewHolder(View v, ItemClickListener listener) {
            super(v);

            this.dateTimeLabel = v.findViewById(R.id.labelDateTime);
            this.nameLabel = v.findViewById(R.id.labelName);
            this.durationLabel = v.findViewById(R.id.labelDuration);
            this.titleLayout = v.findViewById(R.id.layoutTitle);
            this.listener = listener;

            // The whole item view is the click target.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is the holder's current adapter position, which RecyclerView reports as
            // NO_POSITION (-1) while the holder is not bound to an item.
            if (listener != null)
                listener.onItemClick(getAdapterPosition());
        }
    }

    @Override
    public RecordedCallViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_llamada_grabada_cuenta, viewGroup, false);

        // The wrapper looks up the adapter's listener field on each click instead of capturing it
        // here.
        RecordedCallViewHolder vh = new RecordedCallViewHolder(v, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (listener != null)
                    listener.onItemClick(position);
            }
        });

        return vh;
    }

}
