/*
 * Binds EventRecord rows into item_event_environment cards for a RecyclerView. On each bind,
 * bindAlarmIcon picks the card's icon and colour from keywords in the event description. The bind
 * also measures the great-circle distance from the position fixed at construction to the event's
 * GPS text fields. bindAlarmIcon is static, so it works without an adapter instance. A tap reports
 * the row's current adapter position, which indexes the same list the caller passed in.
 */
package com.renvatro.android.smartpanicsNG.features.environment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.EventRecord;

import java.util.ArrayList;

/** Rows of the nearby-events list: category icon, description, date and distance from me; a tap opens the event. */
public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.EventViewHolder> {

    /** Category texts looked for in an event's description (INSECURITY as written, the others in lower case). */
    public static final String INSECURITY = "Inseguridad";
    public static final String ACCIDENT = "accidente";
    public static final String FIRE = "incendio";
    public static final String LOST_PET = "mascota perdida";
    public static final String LOST_OBJECT = "objeto perdido";
    public static final String COMMUNITY_HELP = "ayuda comunitaria";

    public interface OnEventClickListener {
        void onEventClick(int position);
    }

    private final Context context;
    /**
     * The caller's list itself, not a copy: after changing it, the caller must notify the adapter
     * for the rows to update.
     */
    private final ArrayList<EventRecord> events;
    /**
     * Fixed when the adapter is built, so distances do not follow the user if they move
     * afterwards.
     */
    private final LatLng myPosition;
    private final OnEventClickListener listener;

    public EventListAdapter(Context context, ArrayList<EventRecord> events, double myLatitude, double myLongitude, OnEventClickListener listener) {
        this.context = context;
        this.events = events;
        this.myPosition = new LatLng(myLatitude, myLongitude);
        this.listener = listener;
    }

    /** Shows the category's icon and colour (the default icon when the description names no category). */
    public static void bindAlarmIcon(Context context, String description, ImageView icon, CardView background) {
        // A null description is treated as empty, which matches no category and keeps the default
        // icon with the env_other colour.
        String text = description == null ? "" : description;
        String lower = text.toLowerCase();
        int drawable = R.drawable.defaulticonentorno, color = R.color.env_other;
        // Checks run in this order and the first hit wins, so a description containing both
        // "accidente" and "incendio" gets the accident icon; INSECURITY alone is compared
        // case-sensitively against the unlowered text.
        if (text.contains(INSECURITY)) {
            drawable = R.drawable.icon_event_map_inseguridad; color = R.color.env_insecurity;
        } else if (lower.contains(ACCIDENT)) {
            drawable = R.drawable.icon_event_map_accidente; color = R.color.env_accident;
        } else if (lower.contains(FIRE)) {
            drawable = R.drawable.icon_event_map_incendio; color = R.color.env_fire;
        } else if (lower.contains(LOST_PET)) {
            drawable = R.drawable.icon_event_map_mascota_perdida; color = R.color.env_lost_pet;
        } else if (lower.contains(LOST_OBJECT)) {
            drawable = R.drawable.icon_event_map_objeto_perdido; color = R.color.env_lost_object;
        } else if (lower.contains(COMMUNITY_HELP)) {
            drawable = R.drawable.icon_event_map_ayuda_comunitaria; color = R.color.env_community_help;
        }
        icon.setImageResource(drawable);
        background.setCardBackgroundColor(ContextCompat.getColor(context, color));
    }

    @NonNull
    @Override
    public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new EventViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event_environment, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull EventViewHolder holder, int position) {
        EventRecord event = events.get(position);
        bindAlarmIcon(context, event.getCodDescripcion(), holder.icon, holder.iconBackground);
        // The prefix is removed wherever it occurs in the text, not only at the start.
        holder.description.setText(event.getCodDescripcion().replace("SMARTPANICS: ", ""));
        holder.date.setText(event.getRecFechaHora());
        // computeDistanceBetween returns metres, and dividing by 1000 gives kilometres; the
        // coordinates are stored as strings and parsed again on every bind.
        double km = SphericalUtil.computeDistanceBetween(myPosition,
                new LatLng(Double.parseDouble(event.getGpsLatitud()), Double.parseDouble(event.getGpsLongitud()))) / 1000;
        // At 1 km or more the distance is rounded to whole kilometres (1.6 km shows 2); below that
        // it is shown in whole metres (0.4567 km shows 457). Near the boundary, 0.9996 km stays
        // below 1 and prints 1000 metres.
        holder.distance.setText(context.getString(R.string.to_distance) + " " + (km >= 1
                ? Math.round(km) + " " + context.getString(R.string.km)
                : Math.round(km * 1000) + " " + context.getString(R.string.mts)));
        // The position is read when the row is tapped rather than captured here, so the reported
        // index stays correct if rows were inserted or removed after this bind.
        holder.itemView.setOnClickListener(v -> listener.onEventClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    static class EventViewHolder extends RecyclerView.ViewHolder {
        final CardView iconBackground;
        final ImageView icon;
        final TextView description, date, distance;

        EventViewHolder(View view) {
            super(view);
            iconBackground = view.findViewById(R.id.cvIconEvent);
            icon = view.findViewById(R.id.ivIconEvent);
            description = view.findViewById(R.id.tvEventDescription);
            date = view.findViewById(R.id.tvEventDate);
            distance = view.findViewById(R.id.tvEventDistance);
        }
    }
}
