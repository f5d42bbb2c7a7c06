/*
 * Relays a MediaPlayer error to its owner and returns the owner's answer. Mode 0 goes to
 * DancingWelcome, and any other mode to SavedMedia with a MainActivity. Under the MediaPlayer
 * contract, returning false also causes the completion listener to be called.
 */
package com.priletro.app;

import android.media.MediaPlayer;
import android.view.KeyEvent;

public final class MediaErrorListener implements MediaPlayer.OnErrorListener {
    public final int mode;
    public final KeyEvent.Callback target;

    public MediaErrorListener(KeyEvent.Callback callback, int mode) {
        this.mode = mode;
        this.target = callback;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        switch (this.mode) {
            case 0:
                return DancingWelcome.onPlayerError((DancingWelcome) this.target, mediaPlayer, what, extra);
            default:
                return SavedMedia.onPlaybackError((MainActivity) this.target, mediaPlayer, what, extra);
        }
    }
}
