/*
 * Binds a list of Device entries to rows of the item_smartpanic_cuenta layout, showing each
 * entry's phone number and name. Position, count and row lookups all read the list passed to the
 * constructor, so that list decides what the rows show.
 */
package app.accountusers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.Device;

import java.util.List;

public class AccountPhoneAdapter extends ArrayAdapter<Device> {
    List<Device> items;
    Context context;

    /**
     * Keeps the two label views of an inflated row in the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    static class ViewHolder {
        TextView phoneLabel;
        TextView nameLabel;
    }

    public AccountPhoneAdapter(Context context, List<Device> items) {
        super(context, R.layout.item_smartpanic_cuenta, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public Device getItem(int i) {
        return items.get(i);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids follow positions rather than devices.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        AccountPhoneAdapter.ViewHolder holder;
        // A null view means no row is offered for reuse, so a fresh row is inflated and its holder
        // built; otherwise the holder stored earlier with setTag is read back.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_smartpanic_cuenta, null);
            holder = new AccountPhoneAdapter.ViewHolder();
            holder.phoneLabel = view.findViewById(R.id.labelPhone);
            holder.nameLabel = view.findViewById(R.id.labelName);
            view.setTag(holder);
        } else {
            holder = (AccountPhoneAdapter.ViewHolder) view.getTag();
        }
        Device device = items.get(i);
        holder.phoneLabel.setText(device.getTelefono());
        holder.nameLabel.setText(device.getNombre());
        return view;
    }
}
