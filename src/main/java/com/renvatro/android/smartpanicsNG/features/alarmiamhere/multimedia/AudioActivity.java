/*
 * Reuses the video player screen. Once super has set up playerView, a zero timeout keeps the
 * controller from hiding and showController makes it visible.
 */
package com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia;

import android.os.Bundle;

/** Plays the audio attachment at EXTRA_MULTI_URL; with no picture the controls stay on screen. */
public class AudioActivity extends VideoPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerView.setControllerShowTimeoutMs(0);
        playerView.showController();
    }
}
