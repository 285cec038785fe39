/*
 * Passes MediaPlayer playback-completion callbacks to a native onCompletion, keeping the
 * AudioPlayer this listener was created for.
 */
package com.dorvarex.girgir.mediaservice.audio;

import android.media.MediaPlayer;

public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    public final AudioPlayer player;

    public PlayerCompletionListener(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public final native void onCompletion(MediaPlayer mp);
}
