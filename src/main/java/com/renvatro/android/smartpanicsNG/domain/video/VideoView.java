/*
 * Gives the player view a way to stop, release and detach its player. Calling it again, or with no
 * player set, does nothing, because getPlayer then returns null.
 */
package com.renvatro.android.smartpanicsNG.domain.video;

import android.content.Context;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

/** A view that plays one camera stream. */
public class VideoView extends PlayerView {

    public VideoView(Context context) {
        super(context);
    }

    /** Stops and releases the camera's player. */
    public void stopCam() {
        Player player = getPlayer();
        if (player != null) {
            player.stop();
            player.release();
            setPlayer(null);
        }
    }
}
