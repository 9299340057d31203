/*
 * Lists ImageEvent rows, each showing "code - description", a date and time, and a color bar.
 * getView inflates a row only when no recycled view is given. It keeps the row's three views in a
 * ViewHolder stored as the view's tag, so rebinding a recycled row skips the findViewById lookups.
 */
package app.welneto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.ImageEvent;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ImageEventAdapter extends ArrayAdapter<ImageEvent> {

    Context context;
    List<ImageEvent> items;
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

    public ImageEventAdapter(Context context, List<ImageEvent> items) {
        super(context, R.layout.item_imagen_evento_cuenta, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public ImageEvent getItem(int position) {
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
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_imagen_evento_cuenta, null);

            holder = new ViewHolder();
            holder.dateLabel = convertView.findViewById(R.id.labelFecha);
            holder.nameLabel = convertView.findViewById(R.id.labelName);
            holder.colorView = convertView.findViewById(R.id.layoutColor);

            convertView.setTag(holder);
        } else {
            // A recycled row carries the ViewHolder that was set as its tag when it was inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        ImageEvent row = items.get(position);

        holder.nameLabel.setText(String.format("%s - %s",
                row.getCodigo(),
                row.getDescripcion()));

        // A null date leaves the label as it is; otherwise the label shows day/month/year and
        // 24-hour time to the second.
        if (row.getFecha() != null) {
            holder.dateLabel.setText(dateFormat.format(row.getFecha()));
        }

        // Same conversion as in EventAdapter: 0x00FF00 parses back to 65280, and 65280 - 16777216
        // = -16711936, which is the opaque green 0xFF00FF00.
        holder.colorView.setBackgroundColor(Integer.parseInt(Integer.toHexString(row.getBackgroundColor()), 16) - 16777216);

        return convertView;
    }


    /**
     * Caches one inflated row's views; each row gets its own instance.
     */
    static class ViewHolder {
        View colorView;
        TextView nameLabel;
        TextView dateLabel;
    }
}
