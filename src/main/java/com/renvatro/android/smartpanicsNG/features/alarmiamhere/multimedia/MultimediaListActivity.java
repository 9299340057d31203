/*
 * Turns the intent's type and URL list into numbered rows and picks, once per screen, which viewer
 * opens a row. Rows and urls are built in the same order, so a row's position is its URL's index.
 */
package com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvatro.android.Security24.R;

import java.util.ArrayList;

/**
 * The attachments of one kind (EXTRA_MULTI_TYPE: multi_audio, multi_video or multi_img) at the URLs
 * of EXTRA_MULTI_URL, one row each; a tap opens the row's attachment.
 */
public class MultimediaListActivity extends AppCompatActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multimedia_list);
        findViewById(R.id.btnCerrar).setOnClickListener(v -> finish());
        String type = getIntent().getStringExtra("EXTRA_MULTI_TYPE");
        ArrayList<String> urls = (ArrayList<String>) getIntent().getSerializableExtra("EXTRA_MULTI_URL");
        ((TextView) findViewById(R.id.tvTitle)).setText(type);
        // The type is compared with the localized strings, so the extra must carry exactly those
        // texts. An unknown or null type falls through to ImageViewActivity.
        Class<?> screen = getString(R.string.multi_audio).equals(type) ? AudioActivity.class
                : getString(R.string.multi_video).equals(type) ? VideoPlayerActivity.class : ImageViewActivity.class;
        ArrayList<String> rows = new ArrayList<>();
        // Numbering starts at 1 for display: three URLs give rows "type 1" to "type 3", at
        // positions 0 to 2.
        for (int i = 1; i <= urls.size(); i++) {
            rows.add(type + " " + i);
        }
        ListView list = findViewById(R.id.listMultimedia);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, screen).putExtra("EXTRA_MULTI_URL", urls.get(position))));
    }
}
