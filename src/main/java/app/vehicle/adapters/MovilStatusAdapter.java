/*
 * Lists vehicles as radio buttons labelled with each vehicle's name, checked when the item's
 * visibility is View.VISIBLE. Tapping a button flips that item's visibility, flips the button, and
 * calls the listener. The on/off state is kept on the MovilItem objects in the shared list, not in
 * the adapter, so whoever holds the list can read the result after onStatusChanged.
 */
package app.vehicle.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;

import java.util.List;

import app.vehicle.model.MovilItem;

public class MovilStatusAdapter extends RecyclerView.Adapter<MovilStatusAdapter.StatusViewHolder> {

    List<MovilItem> items;
    Context context;
    StatusListener listener;

    /**
     * The list is stored by reference; toggleStatus writes into the caller's objects.
     */
    public MovilStatusAdapter(Context context, List<MovilItem> items, StatusListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public StatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_movil, parent, false);
        return new StatusViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final StatusViewHolder holder, int i) {
        // Captured by the click lambda; a later notifyDataSetChanged rebinds the row and refreshes
        // it.
        final int pos = holder.getAdapterPosition();
        final MovilItem currentItem = items.get(pos);
        holder.statusCheck.setText(currentItem.getMovil().getNombre());
        // Recomputed from the item on each bind, so recycled views show the current visibility.
        holder.statusCheck.setChecked(isEnabled(currentItem));

        //Al checkbox
        holder.statusCheck.setOnClickListener(v -> {
            onItemClick(pos, holder, v);
        });

    }

    /**
     * Only VISIBLE counts as enabled; any other value shows as unchecked.
     */
    private Boolean isEnabled(MovilItem movilItem) {
        return movilItem.getVisibility() == View.VISIBLE;
    }

    private void onItemClick(int pos, StatusViewHolder holder, View v) {
        // The button is flipped here as well, so the change shows before the rebind. The listener
        // runs last, so it sees the visibility already changed.
        toggleStatus(pos);
        holder.statusCheck.setChecked(!holder.statusCheck.isChecked());
        this.listener.onStatusChanged();
    }

    /**
     * Flips between VISIBLE and INVISIBLE; any other value (say GONE) becomes VISIBLE. The MovilItem is
     * changed in place, and the constructor keeps the caller's list, so the caller sees the
     * change.
     */
    public void toggleStatus(int pos) {
        items.get(pos).setVisibility(items.get(pos).getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE); //Si esta habilitado -> se deshabilita
        // Redraws every row; each rebind sets the button from the new visibility. For example, an
        // INVISIBLE item becomes VISIBLE and its row shows as checked.
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Carries no data; the receiver reads the visibility of the items it passed in.
     */
    public interface StatusListener {
        void onStatusChanged();
    }

    public static class StatusViewHolder extends RecyclerView.ViewHolder {
        AppCompatRadioButton statusCheck;


        public StatusViewHolder(View itemView) {

            super(itemView);
            // Looked up once per holder so binding does not search the view tree.
            statusCheck = itemView.findViewById(R.id.itemStatus);

        }
    }
}
