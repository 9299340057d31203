/*
 * Checks the two attachment screens of an event. The list screen takes a list of URLs and a type
 * label, titles itself with the label, and on a row tap opens the image viewer with that row's
 * URL. The audio screen loads one URL into an ExoPlayer view whose controls are shown and never
 * time out, and its close button finishes it.
 */
package com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.renvatro.android.Security24.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** An event's attachments: a list of several opens the tapped one; one audio plays in the player. */
@RunWith(RobolectricTestRunner.class)
public class MultimediaActivitiesTest {

    @Test
    public void listOfImagesOpensTheTappedImage() {
        // The type is read from resources so the title check follows the resource text in the
        // current locale.
        String type = RuntimeEnvironment.getApplication().getString(R.string.multi_img);
        // The URL list goes in as an ArrayList, the type putExtra accepts for a list, and the
        // loopback URLs are never fetched by these checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultimediaListActivity.class)
                .putExtra("EXTRA_MULTI_URL", new ArrayList<>(Arrays.asList("http://127.0.0.1/a.jpg", "http://127.0.0.1/b.jpg")))
                .putExtra("EXTRA_MULTI_TYPE", type);
        MultimediaListActivity list = Robolectric.buildActivity(MultimediaListActivity.class, intent).setup().get();
        assertEquals(type, ((TextView) list.findViewById(R.id.tvTitle)).getText().toString());
        ListView rows = list.findViewById(R.id.listMultimedia);
        // Rows show the type with a 1-based number, so position 1 reads "Imágenes 2" and belongs
        // to the second URL.
        assertEquals("Imágenes 2", rows.getItemAtPosition(1));
        shadowOf(rows).performItemClick(1);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), started.getComponent().getClassName());
        // Tapping position 1 starts the image viewer with the second URL, b.jpg, as a single
        // string extra.
        assertEquals("http://127.0.0.1/b.jpg", started.getStringExtra("EXTRA_MULTI_URL"));
    }

    @Test
    public void audioPlaysItsUrlWithTheControlsShown() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioActivity.class).putExtra("EXTRA_MULTI_URL", "http://127.0.0.1/a.mp3");
        AudioActivity audio = Robolectric.buildActivity(AudioActivity.class, intent).setup().get();
        PlayerView player = audio.findViewById(R.id.playerView);
        // The player's current media item must carry the URL from the extra, so the screen creates
        // the player and sets the item during setup.
        assertEquals("http://127.0.0.1/a.mp3", player.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.isControllerVisible());
        // A timeout of 0 means PlayerView never hides the controller on its own.
        assertEquals(0, player.getControllerShowTimeoutMs());
        audio.findViewById(R.id.btnCerrar).performClick();
        assertTrue(audio.isFinishing());
    }
}
