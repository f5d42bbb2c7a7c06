/*
 * Relays a MediaPlayer prepared event, with the ready player, to the view stored at construction.
 * Mode 0 treats that view as a DancingWelcome; any other mode treats it as a TextView handled by
 * SavedMedia.onPrepared.
 */
package com.priletro.app;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

public final class MediaPreparedListener implements MediaPlayer.OnPreparedListener {
    public final int mode;
    public final View view;

    public MediaPreparedListener(View view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        switch (this.mode) {
            case 0:
                DancingWelcome.onPlayerPrepared((DancingWelcome) this.view, mediaPlayer);
                return;
            default:
                SavedMedia.onPrepared((TextView) this.view, mediaPlayer);
                return;
        }
    }
}
