/*
 * Shows a list of vehicle states as rows, each with a name, an icon and a radio button, and tracks
 * which rows the user has selected. The icon is chosen by comparing the state's name with
 * localized strings. Selection lives in a set of adapter positions. A tap on either the row or its
 * radio button flips that position in the set, flips the button, and then tells the listener.
 * Callers read the result through getSelectedPositions. Because selection is keyed by index rather
 * than by item, it refers to whatever item sits at that index.
 */
package app.vehicle.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.EstadoMovil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MovilEstadoAdapter extends RecyclerView.Adapter<MovilEstadoAdapter.EstadoViewHolder> {
    /**
     * Called once after each tap-driven toggle, after the selection set has been updated, so it
     * can read getSelectedPositions straight away.
     */
    public SelectionListener listener;
    /**
     * Adapter positions currently selected; being a set, a position appears at most once, and
     * order is only imposed when getSelectedPositions sorts a copy.
     */
    Set<Integer> selectedPositions = new HashSet<>();
    /**
     * The caller's list is kept by reference, not copied.
     */
    List<EstadoMovil> items;
    Context context;

    public MovilEstadoAdapter(Context context, List<EstadoMovil> items, SelectionListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public EstadoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_movil_estado_icon, parent, false);
        EstadoViewHolder holder = new EstadoViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final EstadoViewHolder holder, int i) {
        // The lambdas below capture this position, so a click acts on the index the row had when
        // it was last bound; notifyDataSetChanged in setSelected rebinds every row and so
        // refreshes it.
        final int pos = holder.getAdapterPosition();
        final EstadoMovil currentItem = items.get(pos);

        holder.stateText.setText(currentItem.getName());
        // A name matching none of the four strings leaves the icon as it was last set on this
        // recycled view.
        if (currentItem.getName().equals(context.getString(R.string.state_moving)))
            holder.icon.setImageResource(R.drawable.ic_state_moving);
        else if (currentItem.getName().equals(context.getString(R.string.state_stopped)))
            holder.icon.setImageResource(R.drawable.ic_state_stopped);
        else if (currentItem.getName().equals(context.getString(R.string.state_old)))
            holder.icon.setImageResource(R.drawable.ic_state_old);
        else if (currentItem.getName().equals(context.getString(R.string.state_alarm)))
            holder.icon.setImageResource(R.drawable.ic_alert);
        // Checked state is rebuilt from the set on every bind, so a recycled view never keeps
        // another row's state.
        holder.radioButton.setChecked(selectedPositions.contains(i));


        //Al item
        holder.itemView.setOnClickListener(view -> {

            onItemClick(pos, holder, view);
        });

        //Al checkbox
        holder.radioButton.setOnClickListener(v -> {
            onCheckClick(pos, holder, v);
        });

    }

    private void onCheckClick(int pos, EstadoViewHolder holder, View v) {
        // setSelected redraws all rows, and the rebind sets the button from the set; flipping it
        // here as well shows the change at once. Example: position 2 unselected gives the set {2}
        // and a checked button.
        setSelected(pos, !selectedPositions.contains(pos));
        holder.radioButton.setChecked(!holder.radioButton.isChecked());
        this.listener.onSelectionChanged();
    }

    private void onItemClick(int pos, EstadoViewHolder holder, View v) {
        // Same toggle as onCheckClick, so a tap on the row and a tap on the button have the same
        // effect.
        setSelected(pos, !selectedPositions.contains(pos));
        holder.radioButton.setChecked(!holder.radioButton.isChecked());
        this.listener.onSelectionChanged();
    }


    /**
     * Adding a position already present, or removing an absent one, leaves the set unchanged. This
     * method does not call the listener, so code that selects rows directly does not trigger
     * onSelectionChanged.
     */
    public void setSelected(int pos, boolean newValue) {
        if (newValue)
            selectedPositions.add(pos);
        else
            selectedPositions.remove(pos);

        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<Integer> getSelectedPositions() {

        // Copies the set into an array, wraps it as a fixed-size list and sorts it ascending; for
        // example {5, 1, 3} gives [1, 3, 5], and an empty set gives an empty list. Calling add or
        // remove on the result throws UnsupportedOperationException.
        List<Integer> lst = Arrays.asList(this.selectedPositions.toArray(new Integer[this.selectedPositions.size()]));
        Collections.sort(lst);
        return lst;
    }

    /**
     * Carries no data; the receiver is expected to pull the selection from getSelectedPositions.
     */
    public interface SelectionListener {
        void onSelectionChanged();
    }

    public static class EstadoViewHolder extends RecyclerView.ViewHolder {
        AppCompatRadioButton radioButton;
        TextView stateText;
        ImageView icon;

        /**
         * The three views are looked up once per holder, so binding does not search the view tree.
         */
        public EstadoViewHolder(View itemView) {
            super(itemView);
            radioButton = itemView.findViewById(R.id.radioButton);
            icon = itemView.findViewById(R.id.ivIcon);
            stateText = itemView.findViewById(R.id.tvEstado);
        }
    }
}
