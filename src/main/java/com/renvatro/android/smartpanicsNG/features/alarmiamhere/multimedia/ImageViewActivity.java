/*
 * Inflates the image layout and wires the close button. It then has Picasso fetch the URL from the
 * intent and load it into the image view asynchronously, so the view stays empty until the load
 * finishes.
 */
package com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvatro.android.Security24.R;
import com.squareup.picasso.Picasso;

/** Shows the image attachment at EXTRA_MULTI_URL; the close button ends the screen. */
public class ImageViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multimedia_image);
        findViewById(R.id.btnCerrar).setOnClickListener(v -> finish());
        Picasso.with(this).load(getIntent().getStringExtra("EXTRA_MULTI_URL")).into((ImageView) findViewById(R.id.ivImage));
    }
}
