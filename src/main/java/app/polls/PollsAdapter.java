/*
 * Shows poll items as list rows, each with a shortened title and a date formatted as
 * day/month/year then 24-hour time in the device's default locale. The adapter keeps a reference
 * to the list it was given, so it reads that same list each time a row is counted or bound. Row
 * taps go from the holder to the listener set by setListener, which receives the tapped position
 * and view. With no listener set, taps do nothing.
 */
package app.polls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import polldata.PollItem;

public class PollsAdapter extends RecyclerView.Adapter<PollsAdapter.PollViewHolder> {

    private ArrayList<PollItem> items;
    private PollItemListener listener;

    public PollsAdapter(ArrayList<PollItem> items) {
        this.items = items;
    }

    public void setListener(PollItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull PollViewHolder holder, int position) {
        // Guards against a null list or a position past the end; the row then keeps whatever text
        // it showed before.
        if (items == null || position >= items.size()) return;
        PollItem item = items.get(position);
        String title = item.getTitle();
        // Long titles are cut to fit the list row
        if (title.length() > 50) {
            // Only titles of 51 characters or more are cut: they keep their first 46 characters
            // plus "...", so the result is 49 characters. A title of exactly 50 stays whole.
            title = title.substring(0, 46) + "...";
        }
        holder.title.setText(title);
        // A new formatter is built on each bind, using the same pattern the fragment uses for the
        // opened poll's header.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        holder.date.setText(simpleDateFormat.format(item.getDate()));
    }

    @NonNull
    @Override
    public PollViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.polls_main_item, parent, false);
        return new PollViewHolder(view);
    }

    public class PollViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public TextView title;
        public TextView date;

        public PollViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text1);
            date = itemView.findViewById(R.id.text3);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it follows rows that have moved since they were
            // bound.
            if (listener != null) listener.onItemClick(getAdapterPosition(), view);
        }
    }
}
