/*
 * Binds each DestinationAddress to a row and forwards the three taps to the Listener as adapter
 * positions. The caller owns both the list and the reactions. After changing the list, the caller
 * must notify the adapter, as RecyclerView requires.
 */
package favorites;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.DestinationAddress;

import java.util.List;

/** The saved destinations: tapping a row picks it, the pencil renames it, the cross deletes it. */
public class FavoriteAddressAdapter extends RecyclerView.Adapter<FavoriteAddressAdapter.Holder> {

    public interface Listener {
        void onFavoriteSelected(int position);

        void onEditFavorite(int position);

        void onDeleteFavorite(int position);
    }

    /**
     * Held by reference, not copied, so the rows show the caller's changes to this list after a
     * notify call.
     */
    private final List<DestinationAddress> addresses;
    private final Context context;
    private final Listener listener;

    public FavoriteAddressAdapter(List<DestinationAddress> addresses, Context context, Listener listener) {
        this.addresses = addresses;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_favorite_address, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        DestinationAddress address = addresses.get(position);
        holder.name.setText(address.getName());
        holder.address.setText(address.getAddress());
        // Each tap reads getAdapterPosition at tap time instead of capturing position, so the
        // current index is reported after moves or removals. While a row is being removed the
        // value can be NO_POSITION (-1), and the Listener receives it unchanged.
        holder.itemView.setOnClickListener(v -> listener.onFavoriteSelected(holder.getAdapterPosition()));
        holder.edit.setOnClickListener(v -> listener.onEditFavorite(holder.getAdapterPosition()));
        holder.delete.setOnClickListener(v -> listener.onDeleteFavorite(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() { return addresses.size(); }

    /**
     * Looks up the four views once per row, so binding a recycled row needs no findViewById calls.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView name, address;
        final ImageView edit, delete;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.tvFavName);
            address = view.findViewById(R.id.tvFavAddress);
            edit = view.findViewById(R.id.ivEditFav);
            delete = view.findViewById(R.id.ivDeleteFav);
        }
    }
}
