/*
 * Feeds a ListView with one row per User, showing a type label and the name followed by the code
 * in parentheses. The constructor flags header users directly on the passed list, so the caller's
 * objects are changed. getView reuses recycled rows through a holder kept in each view's tag.
 */
package app.account2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.User;

import java.util.List;

public class AccountUsersAdapter extends ArrayAdapter<User> {

    List<User> items;
    Context context;

    public AccountUsersAdapter(Context context, List<User> items) {
        super(context, R.layout.item_usuarios_cuenta, items);

        // The same list is kept here and read by getItem, getCount and getView, so the adapter and
        // the caller share it.
        this.items = items;
        this.context = context;

        // The first item and the first item with an id above 699 are marked as headers
        if(items != null && items.size() > 0){

            // If the first user already has an id above 699, the loop stops on it and only one
            // header is set. Ids 5, 700, 900 give headers at 5 and 700.
            items.get(0).setHeader(true);

            for(User item : items){
                if(item.getId() > 699){
                    item.setHeader(true);
                    break;
                }
            }
        }
    }

    @Override
    public User getItem(int i)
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
    	// Positions double as ids, so an id changes whenever the list is replaced.
    	return (long)i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ViewHolder holder;
        if(view == null)
        {
            LayoutInflater lInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = lInflater.inflate(R.layout.item_usuarios_cuenta, null);

            holder = new ViewHolder();
            holder.typeView = view.findViewById(R.id.labelType);
            holder.nameView = view.findViewById(R.id.labelName);

            view.setTag(holder);

        }
        else
            holder = (ViewHolder) view.getTag();

        User item = items.get(position);
        // Only tipo 2 gets the normal label; tipo 1 or 3 leaves the label empty.
        String type = item.getTipo() != 2 ? "" : context.getString(R.string.normal);

        holder.typeView.setText(type);
        // Example: name "Desk  " with code 12 shows "Desk (12)". A null name or code throws here.
        holder.nameView.setText(item.getName().trim() + " ("+ item.getCodigo().toString() +")");

        return view;
    }

    static class ViewHolder{
        public TextView typeView;
        public TextView nameView;
    }

}
