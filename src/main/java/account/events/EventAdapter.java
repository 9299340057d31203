/*
 * Binds EventItem rows to a ListView that mixes two kinds of row: date headers and events.
 * getItemViewType tells them apart by isHeader. getViewTypeCount reports both kinds, so the list
 * recycles a view only into a row of the same kind, and isEnabled makes headers unclickable.
 * getView inflates the layout for the row's kind when no recycled view is given. It then fills a
 * header with its day, or an event with its color, description, time, user, zone and, in historic
 * mode, origin and port.
 */
package account.events;

import android.content.Context;
import android.graphics.Color;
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

public class EventAdapter extends ArrayAdapter<EventItem> {

    Context context;
    List<EventItem> items;
    /**
     * Fixed at construction; it picks the historic event layout, which also carries the origin
     * label filled at the end of getView.
     */
    boolean historic;

    /**
     * Event rows show only the 24-hour time with this format, while header rows show only
     * day/month/year with dateFormat.
     */
    SimpleDateFormat dateFormatTime = new SimpleDateFormat("HH:mm", Locale.US);
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    private LayoutInflater inflater;

    public EventAdapter(Context context, List<EventItem> items, boolean historic) {
        super(context, R.layout.item_evento_cuenta, items);
        this.items = items;
        this.context = context;
        this.historic = historic;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public EventItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 marks a header and 1 an event; both values must stay below getViewTypeCount, which
        // returns 2.
        if (items.get(position).isHeader()) {
            return 0;
        }
        else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows, type 0, cannot be selected or clicked.
        return getItemViewType(position) != 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        int itemType = getItemViewType(position);
        View vi = convertView;
        EventItem data = items.get(position);

        // A recycled view already has the right layout, because the list only hands back views of
        // the same type, so a layout is inflated only when none is given.
        if (vi == null) {
            int id;
            if(itemType == 0) {
                id = R.layout.item_evento_header;
            }
            else {
                id = historic? R.layout.item_evento_historico_cuenta : R.layout.item_evento_cuenta;
            }
            vi = inflater.inflate(id, null);
        }

        if (itemType == 0) {
            TextView labelDate = vi.findViewById(R.id.labelGroup);
            // A header with no date shows an empty label instead of the text left in a recycled
            // view.
            String fecha = "";
            if (data.getFechaHora()!= null) {
                fecha = dateFormat.format(data.getFechaHora());
            }
            labelDate.setText(fecha);
            labelDate.setTextColor(Color.parseColor(context.getString(R.string.text_color)));
        } else {
            View viewColor = vi.findViewById(R.id.viewColor);
            TextView labelName = vi.findViewById(R.id.labelName);
            TextView labelDateTime = vi.findViewById(R.id.labelDateTime);
            TextView labelUser = vi.findViewById(R.id.labelUser);
            TextView labelZona = vi.findViewById(R.id.labelZona);

            // Turns a 24-bit RGB value into an opaque color: 0xFF0000 prints as "ff0000" and
            // parses back to 16711680, and subtracting 16777216 (0x1000000) gives -65536, which as
            // an ARGB int is 0xFFFF0000, opaque red.
            viewColor.setBackgroundColor(Integer.parseInt(Integer.toHexString(data.getBackgroundColor()), 16) - 16777216);
            labelName.setText(context.getString(R.string.event) + ": " + data.getDescripcion().trim());
            labelDateTime.setText(context.getString(R.string.hour) + ": " + dateFormatTime.format(data.getFechaHora()));
            // The user and zone labels are set VISIBLE or GONE on every bind, so a recycled row
            // never shows a value from another event.
            if (data.getCnombreOrUsuarioNombre()!= null && !data.getCnombreOrUsuarioNombre().equals("")) {
                labelUser.setText(context.getString(R.string.user_2) + ": " + data.getCnombreOrUsuarioNombre());
                labelUser.setVisibility(View.VISIBLE);
            } else {
                labelUser.setVisibility(View.GONE);
            }
            // getZona wins over getZonaAlt, and the label is hidden only when both are null or
            // empty.
            if (data.getZona()!= null && !data.getZona().equals("")) {
                labelZona.setText(context.getString(R.string.zone) + ": " + data.getZona());
                labelZona.setVisibility(View.VISIBLE);
            }
            else if (data.getZonaAlt()!= null && !data.getZonaAlt().equals("")) {
                labelZona.setText(context.getString(R.string.zone) + ": " + data.getZonaAlt());
                labelZona.setVisibility(View.VISIBLE);
            }
            else {
                labelZona.setVisibility(View.GONE);
            }

            if (historic) {
                TextView labelOrigen = vi.findViewById(R.id.labelOrigen);
                // Any "%" is removed from the origin, which is joined with the port by a space. A
                // null origin throws here and clears the label, so a recycled row keeps no old text.
                try{
                    labelOrigen.setText(String.format("%s %s",
                            data.getOrigen().replace("%", ""), data.getPuerto()));
                } catch(NullPointerException npe) {
                    labelOrigen.setText("");
                }
            }
        }
        return vi;
    }

}
