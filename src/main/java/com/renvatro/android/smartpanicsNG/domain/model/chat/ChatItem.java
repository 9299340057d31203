/*
 * One chat conversation row with a text id, name, last message and date, plus a numeric status;
 * the date stays text and is not parsed here.
 */
package com.renvatro.android.smartpanicsNG.domain.model.chat;

/** A chat conversation (row of /rest/search/getSmartpanicChats). */
public class ChatItem {
    private String id, name, lastMessage, date;
    private int status;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getLastMessage() { return lastMessage; }
    public String getDate() { return date; }
    public int getStatus() { return status; }
}
