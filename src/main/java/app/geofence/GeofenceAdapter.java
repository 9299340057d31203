/*
 * Binds a list of geofences to rows and reports user actions through a listener set after
 * construction. Each bind resets the row's switch and click handlers. Positions are read with
 * getAdapterPosition when a tap happens, so they follow the row after inserts or moves.
 */
package app.geofence;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;

import java.util.ArrayList;

import model.Geofence;

/** Geofence rows: name, shape (circle with its radius, or polygon), enable switch (not for pets) and a menu button. */
public class GeofenceAdapter extends RecyclerView.Adapter<GeofenceAdapter.Holder> {

    public interface GeofenceAdapterListener {
        void onMenuClicked(int position);

        void onEnabledToggled(int position, boolean isChecked);
    }

    private final Context context;
    /**
     * Held by reference, so changes to the caller's list appear here after a notify call.
     */
    private final ArrayList<Geofence> geofences;
    private final boolean isPet;
    /**
     * Must be set before the user touches a row, because the click lambdas call it without a null
     * check.
     */
    private GeofenceAdapterListener listener;

    public GeofenceAdapter(Context context, ArrayList<Geofence> geofences, boolean isPet) {
        this.context = context;
        this.geofences = geofences;
        this.isPet = isPet;
    }

    public void setListener(GeofenceAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_geofence, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Geofence geofence = geofences.get(position);
        holder.name.setText(geofence.getNombre());
        // Any type other than "polygon", null included, is shown as a circle with its radius.
        holder.shape.setText("polygon".equals(geofence.getType()) ? context.getString(R.string.geofence_polygon)
                : context.getString(R.string.geofence_circle, geofence.getRadio()));
        // Removing the old listener first keeps setChecked from firing it with a recycled row's
        // previous geofence.
        holder.enabled.setOnCheckedChangeListener(null);
        // For pets the switch is hidden; its listener is still set, but it cannot be touched.
        holder.enabled.setVisibility(isPet ? View.GONE : View.VISIBLE);
        // Only an enabled value of 1 shows as on; any other value shows as off.
        holder.enabled.setChecked(geofence.getEnabled() == 1);
        // The position is read when the toggle happens and can be NO_POSITION while the row is
        // being removed.
        holder.enabled.setOnCheckedChangeListener((button, checked) -> listener.onEnabledToggled(holder.getAdapterPosition(), checked));
        holder.menu.setOnClickListener(v -> listener.onMenuClicked(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return geofences.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder and reused on every bind.
         */
        final TextView name, shape;
        final SwitchCompat enabled;
        final View menu;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.tvNombre);
            shape = view.findViewById(R.id.tvTipo);
            enabled = view.findViewById(R.id.swEnabled);
            menu = view.findViewById(R.id.ivMenu);
        }
    }
}
