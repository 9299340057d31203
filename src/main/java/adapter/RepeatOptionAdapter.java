/*
 * The superclass inflates or recycles each row, then label overwrites its text with the option's
 * label, for both the closed spinner and its drop-down.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.RepeatOption;

import java.util.List;

/** Spinner of how often the alarm sound repeats: one row per option, showing its label. */
public class RepeatOptionAdapter extends ArrayAdapter<RepeatOption> {

    public RepeatOptionAdapter(Context context, List<RepeatOption> options) {
        super(context, R.layout.spinner_item, options);
        // The drop-down rows use the same layout as the selected row.
        setDropDownViewResource(R.layout.spinner_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return label(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return label(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * The layout root must be a TextView, as the cast assumes. The label replaces the toString
     * text that the superclass set.
     */
    private View label(View row, int position) {
        ((TextView) row).setText(getItem(position).getLabel());
        return row;
    }
}
