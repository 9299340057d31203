/*
 * Inflates a layout with one container and adds ChatsFragment only on a fresh creation. After a
 * configuration change the fragment manager restores the fragment, and adding it again would stack
 * a second copy.
 */
package com.renvatro.android.smartpanicsNG.features.chat;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.renvatro.android.Security24.R;

import chats.ChatsFragment;

/** The chat list on a screen of its own (opened from the alarm screen); ChatsFragment runs ChatService while here. */
public class ChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.flChats, new ChatsFragment()).commit();
        }
    }
}
