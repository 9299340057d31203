/*
 * Feeds a ListView with one row per Zone, showing a type label and the trimmed description with
 * the zone code in parentheses. Recycled rows reuse the text views held in a tag-stored holder.
 */
package app.zone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.Zone;

import java.util.List;

public class AccountZonesAdapter extends ArrayAdapter<Zone> {

    List<Zone> items;
    Context context;

    public AccountZonesAdapter(Context context, List<Zone> items) {
        super(context, R.layout.item_zona_cuenta, items);

        this.items = items;
        this.context = context;
    }

    @Override
    public Zone getItem(int i)
    {
       return items.get(i);
    }
    @Override
    public int getCount()
    {
    	return items.size();
    }

    @Override
    public long getItemId(int i)
    {
    	// Positions double as ids, so they change whenever the list is replaced.
    	return (long)i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ViewHolder holder;
        if(view == null)
        {
            LayoutInflater lInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = lInflater.inflate(R.layout.item_zona_cuenta, null);

            holder = new ViewHolder();
            holder.typeView = view.findViewById(R.id.labelType);
            holder.nameView = view.findViewById(R.id.labelName);

            view.setTag(holder);

        }
        else
            holder = (ViewHolder) view.getTag();

        Zone item = items.get(position);
        // Only a trimmed lista of exactly 001 gets the general label: " 001 " is labelled, "01" or
        // "002" is not.
        String type = item.getLista().trim().equals("001") ? context.getString(R.string.general) : "";

        holder.typeView.setText(type);
        // Example: description "Front door " and code " 3" show "Front door (3)". A null
        // description, lista or code throws in this method.
        holder.nameView.setText(item.getDescripcion().trim() + " ("+ item.getCodigo().trim() +")");

        return view;
    }

    static class ViewHolder{
        public TextView typeView;
        public TextView nameView;
    }

}
