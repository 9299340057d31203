/*
 * Wraps the chats_fragment layout and exposes its back button, its no-chats card and its chat
 * list, all looked up once in the constructor from the LinearLayout root.
 */
package com.renvatro.android.Security24.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;

/** View binding of layout chats_fragment. */
public final class ChatsFragmentBinding {

    private final LinearLayout rootView;
    public final CardView btnVolver;
    public final CardView cvNoChats;
    public final RecyclerView rvChatsList;

    /**
     * Each field is null if the layout lacks that id, because findViewById returns null then.
     */
    private ChatsFragmentBinding(LinearLayout rootView) {
        this.rootView = rootView;
        btnVolver = rootView.findViewById(R.id.btnVolver);
        cvNoChats = rootView.findViewById(R.id.cvNoChats);
        rvChatsList = rootView.findViewById(R.id.rvChatsList);
    }

    public static ChatsFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates chats_fragment with the given parent and attach flag, and hands the returned
        // view to the constructor as its LinearLayout root.
        return new ChatsFragmentBinding((LinearLayout) inflater.inflate(R.layout.chats_fragment, parent, attachToParent));
    }

    public LinearLayout getRoot() {
        return rootView;
    }
}
