/*
 * Lets the user pick a recent image from shared storage and returns its path to the caller.
 * onCreate inflates the layout, and setupViews styles the title, wires cell clicks and then calls
 * loadImages. loadImages queries the media store, newest first by date taken, and binds up to five
 * entries to the grid through ImageGridAdapter. The images list is shared by loading and click
 * handling, so a cell's position is its index in that list. Tapping a cell sets RESULT_OK with the
 * image path in the "PATH" extra and closes the screen.
 */
package com.renvatro.android.smartpanicsNG.features.common.gallery;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.GalleryImage;

import java.util.ArrayList;
import java.util.List;

import be.ImageGridAdapter;
import base.BaseActivity;

public class GalleryActivity extends BaseActivity {

    static final String TAG = GalleryActivity.class.getSimpleName();
    GridView gridView;
    /**
     * Null until loadImages reaches its list allocation; the click handler checks for null before
     * indexing.
     */
    List<GalleryImage> images;

    /**
     * Reads the five most recently taken images from shared storage into the grid. Any exception
     * is printed and shown as the generic error toast; the grid may be left without an adapter.
     */
    private void loadImages() {
        try {
            final String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_TAKEN};
            final String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";

            ContentResolver mContentResolver = getContentResolver();

            images = new ArrayList<GalleryImage>();

            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            // No selection is passed, so every image row is returned; only the loop below caps the
            // count.
            Cursor mCursor = mContentResolver.query(uri, columns, null, null, orderBy);

            int count = 0;

            GalleryImage image;

            // Only the five most recent images are listed
            if (mCursor != null && mCursor.moveToFirst()) {
                do {
                    // Reads by column index from the array above: 1 is TITLE, 2 is DATA and 5 is
                    // DATE_TAKEN.
                    image = new GalleryImage(mCursor.getString(1), mCursor.getString(2), mCursor.getLong(5));
                    images.add(image);
                    // With ten rows the loop stops after the fifth add, because count < 5 is then
                    // false; with three rows it ends when moveToNext fails.
                    count++;
                } while (mCursor.moveToNext() && count < 5);
            }

            // The cursor is closed before the adapter is built; the rows are already copied into
            // GalleryImage objects.
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }

            ImageGridAdapter adapter = new ImageGridAdapter(this, images);
            gridView.setAdapter(adapter);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show();
        }
    }

    protected void setupViews() {
        TextView tvGalery = findViewById(R.id.textView5);
        tvGalery.setText(getText(R.string.gallery).toString().toUpperCase());
        gridView = findViewById(R.id.list);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (images != null) {
                    // Grid positions match list indices because the adapter is built from this
                    // same list.
                    GalleryImage image = images.get(position);
                    Intent intent = new Intent();
                    intent.putExtra("PATH", image.getPath());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        // Runs after the listener is attached, so the grid is clickable as soon as it has an
        // adapter.
        loadImages();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        Log.d(TAG, "onCreate");
        setupViews();
        refreshLandingUrlPages();
    }
}
