/*
 * Adapter that turns AccountContact entries into rows showing name, phone and a list label,
 * reading everything from the contacts list given to the constructor. Recycled rows keep their
 * looked-up TextViews in a ViewHolder tag, so each row's views are looked up only once.
 */
package app.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.AccountContact;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ContactAdapter extends ArrayAdapter<AccountContact> {
	
	List<AccountContact> contacts;
	Context context; 
	SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd/MM/yyyy HH:mm:ss", Locale.US);

	public ContactAdapter(Context context, List<AccountContact> values) {
		super(context, R.layout.item_contacto_cuenta, values);
		this.contacts = values;
		this.context = context;
	}

	public AccountContact getItem(int i) {
		return contacts.get(i);
	}

	public int getCount() {
		return contacts.size();
	}

	/**
	 * The id is the position, so ids are not stable when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Stored as the row's tag so recycled rows skip the findViewById calls.
	 */
	static class ViewHolder {

		TextView nameLabel;
		TextView phoneLabel;
		TextView listaLabel;

	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates only when no recycled row is offered; otherwise the holder comes back from the
		// tag.
		if (convertView == null) {
			convertView = ((LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.item_contacto_cuenta, null);

			holder = new ViewHolder();

			holder.nameLabel = (TextView) convertView
					.findViewById(R.id.labelName);
			holder.phoneLabel = (TextView) convertView
					.findViewById(R.id.labelPhone);
			holder.listaLabel = (TextView) convertView
					.findViewById(R.id.labelLista);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AccountContact contact = this.contacts.get(position);
		holder.nameLabel.setText(contact.getNombre());
		holder.phoneLabel.setText(contact.getTelefono());
		String lista = "";
		// Only the code "001", with surrounding spaces trimmed, shows the general label; every
		// other code leaves the label blank, which also clears text left in a recycled row.
		if(contact.getLista().trim().equals("001")) {
			lista = context.getString(R.string.general);
		}
		holder.listaLabel.setText(lista);
		return convertView;
	}

}
