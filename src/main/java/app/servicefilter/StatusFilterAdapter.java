/*
 * Backs the filter panel's list of state choices, shown as radio buttons whose checked state is
 * held as a set of row positions rather than in the FilterItem objects. The fragment preselects
 * rows with setSelected, taps toggle them, and getSelectedPositions returns the set in ascending
 * order when the user applies the choice.
 */
package app.servicefilter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.FilterItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StatusFilterAdapter extends RecyclerView.Adapter<StatusFilterAdapter.StatusViewHolder> {

    Context context;
    List<FilterItem> items;
    /**
     * Holds row indices, not items. Being a HashSet, selecting the same row twice records it only
     * once.
     */
    Set<Integer> selectedPositions = new HashSet<>();

    public StatusFilterAdapter(Context context, List<FilterItem> items) {
        this.items = items;
        this.context = context;
    }


    @Override
    public StatusFilterAdapter.StatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_movil_estado, parent, false);
        return new StatusFilterAdapter.StatusViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StatusFilterAdapter.StatusViewHolder holder, int position) {
        final int pos = holder.getAdapterPosition();
        final FilterItem item = items.get(pos);

        holder.statusButton.setText(item.getName());
        holder.statusButton.setChecked(selectedPositions.contains(position));

        holder.statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClicked(pos, holder, v);
            }
        });
    }

    // Toggles the row's selection and flips the button state
    private void onRowClicked(int pos, StatusFilterAdapter.StatusViewHolder holder, View v) {
        setSelected(pos, !selectedPositions.contains(pos));

        holder.statusButton.setChecked( !holder.statusButton.isChecked() );
    }

    public void setSelected(int pos, boolean s) {
        if (s) selectedPositions.add(pos);
        else selectedPositions.remove(pos);

        // Every change rebinds all rows, which resets the checked state of the visible buttons
        // from the set.
        notifyDataSetChanged();
    }

    public List<Integer> getSelectedPositions() {
        // Copies the set into an array-backed list and sorts it; for example, {5, 0, 2} gives [0,
        // 2, 5]. The returned list has a fixed size, so callers can read or sort it but cannot add
        // to it.
        Integer[] temp = new Integer[selectedPositions.size()];
        temp = selectedPositions.toArray(temp);

        List<Integer> ret = Arrays.asList(temp);
        Collections.sort(ret);

        return ret;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class StatusViewHolder extends RecyclerView.ViewHolder {
        AppCompatRadioButton statusButton;

        public StatusViewHolder(View itemView) {
            super(itemView);
            statusButton = itemView.findViewById(R.id.itemStatus);
        }
    }
}
