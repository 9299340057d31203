/*
 * Supplies a ListView with two row layouts, chosen by EventItem.isHeader. getItemViewType tells
 * the list which kind of recycled view to pass back, so getView inflates only when it receives
 * none. It then fills either the day text or the event fields. Headers are disabled, so they
 * cannot be tapped.
 */
package events;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.model.EventItem;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/** Rows of the event history: a day header ("dd/MM/yyyy"), or an event with its colour, time, user and zone. */
public class EventsAdapter extends ArrayAdapter<EventItem> {

    /**
     * Locale.US keeps the digits ASCII whatever the device language. Both formats use the device's
     * time zone.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

    public EventsAdapter(Activity activity, List<EventItem> items) {
        super(activity, 0, items);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values that getItemViewType returns: 0 for headers and 1 for events.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isHeader() ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return !getItem(position).isHeader();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        EventItem item = getItem(position);
        if (view == null) {
            // The list hands back a recycled view only for the same view type, so a reused view
            // already has the right layout.
            view = LayoutInflater.from(getContext()).inflate(item.isHeader() ? R.layout.item_events_header : R.layout.item_events_row, parent, false);
        }
        if (item.isHeader()) {
            ((TextView) view.findViewById(R.id.labelGroup)).setText(dayFormat.format(item.getFechaHora()));
            return view;
        }
        // OR-ing in 0xFF000000 forces full alpha. A colour stored as plain RGB, such as 0xFF0000,
        // then shows as opaque red instead of fully transparent.
        view.findViewById(R.id.viewColor).setBackgroundColor(0xFF000000 | item.getBackgroundColor());
        ((TextView) view.findViewById(R.id.labelName)).setText(item.getDescripcion().trim());
        ((TextView) view.findViewById(R.id.labelDateTime)).setText(getContext().getString(R.string.hour) + ": " + timeFormat.format(item.getFechaHora()));
        setOptional(view.findViewById(R.id.labelUser), R.string.user_2, item.getCnombreOrUsuarioNombre());
        // The zone falls back to getZonaAlt when getZona is null or empty.
        setOptional(view.findViewById(R.id.labelZona), R.string.zone, item.getZona() != null && !item.getZona().isEmpty() ? item.getZona() : item.getZonaAlt());
        return view;
    }

    private void setOptional(TextView label, int title, String value) {
        // Visibility is reset on every bind because rows are recycled. A row that hid the label
        // for one item shows it again for the next item that has a value.
        label.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
        label.setText(getContext().getString(title) + ": " + value);
    }
}
