/*
 * The login screen's welcome video: plays R.raw.welcome_dance, muted and looping, on a
 * TextureView. The player is made once the texture exists and is started only while the screen
 * is not paused; a tap pauses or resumes it. pause, resume and release follow the activity.
 */
package com.priletro.app;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

/**
 * The video waits for the texture, then for the player to be prepared, and plays only while
 * neither the activity nor the user has stopped it.
 */
final class DancingWelcome extends TextureView implements TextureView.SurfaceTextureListener {
    private MediaPlayer player;
    private Surface surface;
    /**
     * paused follows the activity and stopped follows taps on the view. prepared is true only once
     * the current player reports it is prepared. playNextStep starts playback only when all three
     * allow it.
     */
    private boolean paused, stopped, prepared;

    DancingWelcome(MainActivity activity) {
        super(activity);
        // Not opaque, so what lies behind the view shows through until video frames are drawn.
        setOpaque(false);
        setSurfaceTextureListener(this);
        setOnClickListener(new ViewClickListener(this, 0));
    }

    /**
     * prepared guards the player, which is null before a surface arrives and after release; an
     * unprepared player is left alone.
     */
    void pause() { paused = true; if (prepared && player.isPlaying()) player.pause(); }

    /**
     * The start is posted to the view's queue instead of being made here.
     */
    void resume() { paused = false; post(new DispatchingTask(2, this)); }

    void release() {
        // prepared is cleared first, so pause and playNextStep stop touching the player before it
        // is dropped.
        prepared = false;
        if (player != null) { player.release(); player = null; }
        if (surface != null) { surface.release(); surface = null; }
    }

    /**
     * The earlier player and surface are released before the new surface is stored, so a second
     * texture never leaves two players. If opening the resource or configuring the player throws,
     * release drops the new player and surface as well.
     */
    static void attachSurface(DancingWelcome view, Surface surface) {
        view.release(); view.surface = surface;
        try (AssetFileDescriptor video = view.getResources().openRawResourceFd(R.raw.welcome_dance)) {
            MediaPlayer player = view.player = new MediaPlayer();
            player.setDataSource(video);
            player.setSurface(surface); player.setLooping(true); player.setVolume(0f, 0f);
            player.setOnPreparedListener(new MediaPreparedListener(view, 0));
            player.setOnErrorListener(new MediaErrorListener(view, 0));
            // Preparation runs in the background; playback begins only after the prepared listener
            // posts back to the view.
            player.prepareAsync();
        } catch (Exception e) { view.release(); }
    }

    static void onPlayerPrepared(DancingWelcome view, MediaPlayer player) { view.post(new MultiTargetRunnable(view, player, 1)); }

    /**
     * A prepared callback from a player that has since been released or replaced is ignored,
     * because view.player no longer refers to it.
     */
    static void startPlayer(DancingWelcome view, MediaPlayer player) { if (player != view.player) return; view.prepared = true; playNextStep(view); }

    static void playNextStep(DancingWelcome view) { if (view.prepared && !view.paused && !view.stopped && !view.player.isPlaying()) view.player.start(); }

    // Returning true keeps the completion listener from being called; the view stays empty.
    static boolean onPlayerError(DancingWelcome view, MediaPlayer player, int what, int extra) { view.release(); return true; }

    /**
     * A tap flips stopped. When it now says stopped, the playing video pauses. Otherwise
     * playNextStep resumes it, which still does nothing while the activity is paused.
     */
    static void onViewClick(DancingWelcome view, View clicked) {
        view.stopped = !view.stopped;
        if (view.stopped && view.prepared && view.player.isPlaying()) view.player.pause(); else playNextStep(view);
    }

    /**
     * A new Surface is made for the texture and handed to a step posted on the view's queue.
     */
    @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) { post(new MultiTargetRunnable(this, new Surface(texture), 0)); }

    /**
     * Returning true lets TextureView release the SurfaceTexture itself once the player and
     * surface are gone.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) { release(); return true; }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}

    @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
}
