/*
 * Adapts a list of medical-info entries to a ListView, one row per entry showing its getAsociado
 * and getProtegido values. The adapter keeps its own reference to the list and answers getItem and
 * getCount from it, so rows follow that list object. getView recycles row views and keeps the two
 * text views in a holder stored as the view's tag.
 */
package app.medicalinfo;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.MedicalInfo;

import java.util.List;

public class MedicalInfoAdapter extends ArrayAdapter<MedicalInfo> {
    List<MedicalInfo> items;

    Context context;

    public MedicalInfoAdapter(Context context, List<MedicalInfo> items) {
        super(context, R.layout.item_info_medica_cuenta, items);
        this.items = items;
        this.context = context;
    }

    static class MedicalInfoHolder {
        TextView numberView;
        TextView nameView;
    }

    @Override
    public MedicalInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MedicalInfoHolder viewHolder;
        // A row is inflated and its views looked up only when no recycled view is offered.
        // Otherwise the holder from the tag avoids repeated findViewById calls.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_info_medica_cuenta, null);
            viewHolder = new MedicalInfoHolder();
            viewHolder.numberView = convertView.findViewById(R.id.labelNumber);
            viewHolder.nameView = convertView.findViewById(R.id.labelName);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MedicalInfoHolder) convertView.getTag();
        }
        MedicalInfo entry = items.get(position);
        viewHolder.numberView.setText(String.valueOf(entry.getAsociado()));
        viewHolder.nameView.setText(entry.getProtegido());
        return convertView;
    }
}
