/*
 * Shows media bytes held in memory inside a dialog, choosing a viewer from the type guessed from
 * the filename. Images are decoded with downsampling into an ImageView. Audio and video play from
 * the byte array through MemorySource into a MediaPlayer, and video is drawn on a SurfaceView.
 * Each viewer returns false on failure so that no empty dialog appears, and each registers a
 * dismiss listener that frees its bitmap or player.
 */
package com.priletro.app;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLConnection;

final class SavedMedia {
  public SavedMedia() {}

  static void togglePlayPause(MediaPlayer player) {
    // Pressing the button on a player that is not prepared or is already released throws
    // IllegalStateException, which is ignored so the tap does nothing.
    try {
      if (player.isPlaying()) player.pause();
      else player.start();
    } catch (IllegalStateException ignored) {
    }
  }

  /**
   * Feeds a byte array to MediaPlayer without writing it to a file. The methods are synchronized
   * so close() cannot null the array while a read is copying from it.
   */
  public static final class MemorySource extends MediaDataSource {
    private byte[] bytes;
    public MemorySource(byte[] bytes) { this.bytes = bytes; }
    @Override public synchronized int readAt(long position, byte[] buffer, int offset, int size) {
      if (bytes == null || position >= bytes.length) return -1;
      if (position < 0) return -1;
      // Reads stop at the array end: with 100 bytes, a read at position 90 for 32 bytes copies 10.
      // The int cast holds because position is already known to be below the length.
      int toRead = Math.min(size, bytes.length - (int) position);
      System.arraycopy(bytes, (int) position, buffer, offset, toRead);
      return toRead;
    }
    @Override public synchronized long getSize() { return bytes == null ? 0 : bytes.length; }
    @Override public synchronized void close() { bytes = null; }
  }

  public static void open(MainActivity activity, byte[] bytes, String filename) {
    // The type comes only from the filename's extension. When the extension is unknown, the
    // octet-stream fallback sends the file to the toast branch.
    String type = URLConnection.guessContentTypeFromName(filename);
    if (type == null) type = "application/octet-stream";
    Dialog dialog = new Dialog(activity);
    LinearLayout root = activity.column();
    root.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
    root.addView(activity.text(filename, 16, activity.ink));
    root.addView(activity.button("Close", () -> dialog.dismiss()));
    if (type.startsWith("image/")) {
      if (!showImage(activity, bytes, dialog, root)) return;
    } else if (type.startsWith("audio/") || type.startsWith("video/")) {
      if (!showPlayer(activity, bytes, type, dialog, root)) return;
    } else {
      activity.toast("Saved encrypted on this phone. Choose Export copy to open this document in another app.");
      return;
    }
    dialog.setContentView(root);
    dialog.show();
    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
    dialog.getWindow().setLayout(-1, -2);
  }

  /** Returns false when the image could not be decoded and the dialog must not be shown. */
  private static boolean showImage(MainActivity activity, byte[] bytes, Dialog dialog,
      LinearLayout root) {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    // This first pass only fills outWidth and outHeight, so a large image is never fully decoded
    // just to learn its size.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    // Downsample by powers of two until both sides fit within 1600 pixels.
    int size = 1;
    while (bounds.outWidth / size > 1600 || bounds.outHeight / size > 1600) size *= 2;
    BitmapFactory.Options options = new BitmapFactory.Options();
    // For a 4000 by 3000 image the loop goes 1, then 2 (2000 is still over), then 4, and the image
    // decodes at about 1000 by 750. If the header couldn't be read, neither side exceeds the limit
    // and sampling stays at 1.
    options.inSampleSize = size;
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    if (bitmap == null) { activity.toast("This image could not be opened."); return false; }
    ImageView preview = new ImageView(activity);
    preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    preview.setImageBitmap(bitmap);
    root.addView(preview, new LinearLayout.LayoutParams(-1, activity.dp(420)));
    dialog.setOnDismissListener(new SwitchDismissListener(preview, bitmap, 0));
    return true;
  }

  /** Returns false when the media could not be opened and the dialog must not be shown. */
  private static boolean showPlayer(MainActivity activity, byte[] bytes, String type, Dialog dialog,
      LinearLayout root) {
    MediaPlayer player = new MediaPlayer();
    MemorySource source = new MemorySource(bytes);
    TextView play = activity.button("Play / Pause", () -> togglePlayPause(player));
    // The button stays disabled until preparation finishes. The prepared listener then enables it
    // and starts playback on its own.
    play.setEnabled(false);
    root.addView(play);
    try {
      player.setDataSource(source);
      player.setOnPreparedListener(new MediaPreparedListener(play, 1));
      player.setOnErrorListener(new MediaErrorListener(activity, 1));
      if (type.startsWith("video/")) {
        SurfaceView surface = new SurfaceView(activity);
        root.addView(surface, new LinearLayout.LayoutParams(-1, activity.dp(360)));
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
          boolean preparing;
          @Override public void surfaceCreated(SurfaceHolder holder) {
            try {
              player.setDisplay(holder);
              // For video, preparation waits until the surface exists so the display is attached
              // first, and happens once: a surface created again only gets the display. Audio
              // prepares immediately in the else branch.
              if (!preparing) { preparing = true; player.prepareAsync(); }
            } catch (Exception error) { activity.toast("Video unavailable"); }
          }
          @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
          @Override public void surfaceDestroyed(SurfaceHolder holder) {
            // The display is detached when the surface goes away, and errors from a player already
            // released on dismiss are ignored.
            try { player.setDisplay(null); } catch (Exception ignored) {}
          }
        });
      } else player.prepareAsync();
    } catch (Exception error) {
      // Setup failure releases the player at once, because no dismiss listener exists yet to do
      // it.
      player.release();
      activity.toast("Media could not be opened.");
      return false;
    }
    dialog.setOnDismissListener(new SwitchDismissListener(player, source, 1));
    return true;
  }

  // Static entry points that the helper classes (MediaErrorListener, MediaPreparedListener, SwitchDismissListener) call.
  static boolean onPlaybackError(MainActivity activity, MediaPlayer player, int what, int extra) {
    activity.toast("This media format is not supported on this phone.");
    // Returning true marks the error as handled, so MediaPlayer does not go on to call a
    // completion listener.
    return true;
  }

  static void onPrepared(TextView play, MediaPlayer prepared) {
    play.setText("Play / Pause");
    play.setEnabled(true);
    prepared.start();
  }

  static void releaseImage(ImageView preview, Bitmap bitmap, android.content.DialogInterface dialog) {
    // The view is cleared before recycling so it never draws a recycled bitmap.
    preview.setImageDrawable(null);
    bitmap.recycle();
  }

  static void releasePlayer(MediaPlayer player, MemorySource source, android.content.DialogInterface dialog) {
    // The player is released before the source it reads from is closed.
    player.release();
    source.close();
  }
}
