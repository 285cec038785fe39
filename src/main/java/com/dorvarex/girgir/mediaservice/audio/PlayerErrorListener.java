/*
 * Stateless MediaPlayer error listener with a native onError, shared through the single INSTANCE
 * field.
 */
package com.dorvarex.girgir.mediaservice.audio;

import android.media.MediaPlayer;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public static final PlayerErrorListener INSTANCE = new PlayerErrorListener();

    @Override
    public final native boolean onError(MediaPlayer mp, int what, int extra);
}
