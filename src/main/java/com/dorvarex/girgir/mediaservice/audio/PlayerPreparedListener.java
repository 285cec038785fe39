/*
 * Passes MediaPlayer prepared-state callbacks to a native onPrepared, keeping the AudioPlayer this
 * listener was built for as a public field.
 */
package com.dorvarex.girgir.mediaservice.audio;

import android.media.MediaPlayer;

/**
 * 状态：prepared
 */

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final AudioPlayer player;

    public PlayerPreparedListener(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public final native void onPrepared(MediaPlayer mp);
}
