/*
 * Holds chat rows as an ArrayList, empty until a reply fills it.
 */
package com.renvatro.android.smartpanicsNG.domain.model.chat;

import java.util.ArrayList;

public class ChatListResponse {
    private ArrayList<ChatItem> rows = new ArrayList<>();

    public ArrayList<ChatItem> getRows() { return rows; }
}
