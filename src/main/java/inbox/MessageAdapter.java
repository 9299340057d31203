/*
 * RecyclerView adapter for the inbox list. Each row shows a ChatItem's name, or its title when the
 * name is empty, along with its date. Unread items get a highlighted name colour, and the icon
 * reflects whether the item is selected. Row taps and icon taps are reported through
 * MessageActionListener. An icon tap toggles the selected flag on the ChatItem itself, so
 * selection state lives in the list handed to setMessages. That list starts empty and is replaced
 * wholesale, with a full redraw.
 */
package inbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;

import java.util.List;

import model.ChatItem;

public final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    private final Context context;
    private final CardView deleteButton;
    private final MessageActionListener listener;
    /**
     * Holds the caller's list reference, so selection toggles write into the caller's ChatItem
     * objects.
     */
    private List<? extends ChatItem> messages;

    public MessageAdapter(Context context, CardView deleteButton, MessageActionListener listener) {
        this.context = context;
        this.deleteButton = deleteButton;
        this.listener = listener;
        // Starting empty makes getItemCount return 0 before setMessages is first called.
        this.messages = kotlin.collections.CollectionsKt.emptyList();
    }

    /**
     * Forwards the position captured when the row was bound.
     */
    private static final void handleItemClick(MessageAdapter adapter, int position, View view) {
        adapter.listener.onItemClick(position);
    }

    /**
     * Flips the flag and swaps the icon right away instead of rebinding the row, then notifies the
     * listener so the host can react to the new selection.
     */
    private static final void handleIconClick(
        ChatItem msg,
        MessageViewHolder holder,
        MessageAdapter adapter,
        View view
    ) {
        if (msg.isSelected()) {
            msg.setSelected(false);
            holder.getIcon().setImageResource(R.drawable.ic_message);
        } else {
            holder.getIcon().setImageResource(R.drawable.ic_message_sel);
            msg.setSelected(true);
        }
        adapter.listener.onSelectionChanged();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(
        ViewGroup parent,
        int viewType
    ) {
        View view = LayoutInflater
            .from(this.context)
            .inflate(
                R.layout.item_inbox,
                parent,
                false
            );
        return new MessageViewHolder(view);
    }

    public final void setMessages(
        List<? extends ChatItem> items
    ) {
        this.messages = items;
        // Every row is rebound, which also refreshes the positions captured by the click lambdas.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        ChatItem msg = this.messages.get(position);
        // Non-recyclable holders are not handed to other positions. This matters because the
        // unread colour below is only ever set, never cleared, and would otherwise carry over onto
        // read rows.
        holder.setIsRecyclable(false);
        if (!msg.isRead()) {
            holder.getNameLabel().setTextColor(this.context.getColor(R.color
                .horarioGreen));
        }

        if (!msg.isSelected()) {
            holder.getIcon().setImageResource(R.drawable.ic_message);
        } else {
            holder.getIcon().setImageResource(R.drawable.ic_message_sel);
        }
        CharSequence name = msg.getName();
        // An empty name falls back to the title. For example, name "" with title "Alert" displays
        // "Alert".
        holder.getNameLabel().setText(name.length() > 0 ? name : msg.getTitle());
        holder.getDateLabel().setText(msg.getDate());

        holder.itemView.setOnClickListener(view -> handleItemClick(this, position, view));
        holder.getIcon().setOnClickListener(view -> handleIconClick(msg, holder, this, view));
    }

    /**
     * Looks up the three row views once per inflated row so binding does not repeat findViewById.
     */
    public final class MessageViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameLabel;
        private final TextView dateLabel;
        private final ImageView icon;

        public MessageViewHolder(View itemView) {
            super(itemView);
            this.nameLabel = itemView.findViewById(R.id.labelName);
            this.dateLabel = itemView.findViewById(R.id.labelDate);
            this.icon = itemView.findViewById(R.id.item_icon);
        }

        public final ImageView getIcon() {
            return this.icon;
        }

        public final TextView getDateLabel() {
            return this.dateLabel;
        }

        public final TextView getNameLabel() {
            return this.nameLabel;
        }
    }

    public interface MessageActionListener {
        void onItemClick(int position);

        void onSelectionChanged();

    }
}
