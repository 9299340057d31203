/*
 * Backs MediaStore with a fake provider of six pictures and checks that GalleryActivity lists only
 * the five newest. Tapping a picture returns that picture's path as the activity result and
 * finishes the screen. With no provider registered, the query finds nothing and the grid stays
 * empty.
 */
package com.renvatro.android.smartpanicsNG.features.common.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.renvatro.android.Security24.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pick one of the five newest pictures of the phone's gallery. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /** The phone's picture store: six pictures taken on days 1 to 6, listed in the order asked. */
    public static class Pictures extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Each row holds six values, so the screen's projection must name exactly six columns
            // in this order, or MatrixCursor rejects the row.
            MatrixCursor cursor = new MatrixCursor(columns);
            for (int i = 0; i < 6; i++) {
                // A sort order ending in DESC yields days 6 down to 1, any other order days 1 up
                // to 6; the last value is the day in milliseconds, e.g. day 5 gives 432,000,000.
                int day = order.endsWith("DESC") ? 6 - i : i + 1;
                cursor.addRow(new Object[]{day, "foto" + day, "/sdcard/DCIM/foto" + day + ".jpg", "image/jpeg", 1000, day * 86_400_000L});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void tappingAPictureReturnsItsPath() {
        // Registering under MediaStore.AUTHORITY routes the screen's media queries to this
        // provider.
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.list);

        assertEquals("GALERÍA", ((TextView) activity.findViewById(R.id.textView5)).getText().toString());
        // The provider returns six rows, but the grid holds five.
        assertEquals(5, grid.getAdapter().getCount());
        // Newest first, the rows are days 6, 5, 4…, so position 1 is day 5 and the result must be
        // foto5's path.
        grid.performItemClick(null, 1, 1);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("/sdcard/DCIM/foto5.jpg", shadowOf(activity).getResultIntent().getStringExtra("PATH"));
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void noGalleryLeavesTheGridEmpty() {
        // No provider is registered in this test, so the grid has nothing to show.
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();

        assertEquals(0, ((GridView) activity.findViewById(R.id.list)).getAdapter().getCount());
    }
}
