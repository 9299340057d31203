/*
 * Binds ChatItem rows to item_chat views in a RecyclerView. Each holder looks up its three
 * TextViews once, and binding copies the name, last message and date from the chat at that
 * position.
 */
package chats;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.model.chat.ChatItem;

import java.util.ArrayList;

/** Chat rows: name, last message and date. */
public class ChatsAdapter extends RecyclerView.Adapter<ChatsAdapter.ChatViewHolder> {

    /**
     * The caller's list itself, not a copy, so changes made to it show only after the adapter is
     * told through a notify call.
     */
    private final ArrayList<ChatItem> chats;
    private final Context context;

    public ChatsAdapter(ArrayList<ChatItem> chats, Context context, FragmentManager fragmentManager) {
        this.chats = chats;
        this.context = context;
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChatViewHolder(LayoutInflater.from(context).inflate(R.layout.item_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
        ChatItem chat = chats.get(position);
        holder.name.setText(chat.getName());
        holder.message.setText(chat.getLastMessage());
        holder.date.setText(chat.getDate());
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    /**
     * Looking the views up once per holder keeps findViewById out of onBindViewHolder, which runs
     * again on every scroll.
     */
    static class ChatViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView message;
        final TextView date;

        ChatViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvChatName);
            message = itemView.findViewById(R.id.tvChatMessage);
            date = itemView.findViewById(R.id.tvChatDate);
        }
    }
}
