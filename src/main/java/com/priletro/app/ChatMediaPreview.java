/*
 * Builds fixed-size chat previews for photo and video messages and fills them lazily. create lays
 * out a frame holding an image, a spinner and, for videos, a play badge. It then waits on a
 * pre-draw listener until the frame is actually visible before handing exactly one load to
 * app.api.work. loadThumbnail fetches the bytes through app.offlineBytes, decodes them with
 * thumbnail and posts the result back to the UI thread. Both the listener and the UI callback
 * compare a captured app.revision stamp with the current one, so a preview created before the
 * revision changed never receives a bitmap or placeholder text.
 */
package com.priletro.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLConnection;
import java.util.Locale;

/** Inline image and video previews for chat messages. */
final class ChatMediaPreview {
    public ChatMediaPreview() {
    }

    /** Creates a bounded preview surface that decodes its bitmap only after entering the viewport. */
    public static View create(MainActivity app, long id, String name) {
        // Only a video kind takes the video path; names classed as image or file are both treated
        // as photos here.
        boolean video = kind(name).equals("video");
        FrameLayout preview = new FrameLayout(app);
        // Width is the smaller of 246dp and the screen width minus 100dp; on a 360dp-wide screen
        // that is min(246, 260) = 246dp. The next line floors it at 100dp so very narrow screens
        // still get a usable tile.
        int maximumWidth = Math.min(app.dp(246), app.getResources().getDisplayMetrics().widthPixels - app.dp(100));
        preview.setLayoutParams(new LinearLayout.LayoutParams(Math.max(app.dp(100), maximumWidth), app.dp(220)));
        preview.setBackground(app.bg(0xffe9e3ed, 12));
        // Clipping to the outline keeps the child image inside the outline of the background set
        // just above.
        preview.setClipToOutline(true);
        preview.setContentDescription((video ? "Video" : "Photo") + " message: " + name);
        ImageView image = new ImageView(app);
        // Video frames fill the tile and are cropped; photos are letterboxed so the whole picture
        // stays visible.
        image.setScaleType(video ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(0xfff5f1f6);
        preview.addView(image, new FrameLayout.LayoutParams(-1, -1));

        ProgressBar progress = new ProgressBar(app);
        preview.addView(progress, new FrameLayout.LayoutParams(app.dp(32), app.dp(32), Gravity.CENTER));
        TextView play = app.text(video ? "▶" : "", 34, Color.WHITE);
        play.setGravity(Gravity.CENTER);
        play.setBackground(app.bg(0x66333333, 28));
        FrameLayout.LayoutParams playLayout = new FrameLayout.LayoutParams(app.dp(54), app.dp(54), Gravity.CENTER);
        if (video) {
            preview.addView(play, playLayout);
        }
        // A tap opens the full media whether or not the thumbnail has loaded.
        preview.setOnClickListener(click -> app.openChatMedia(id, name));
        // stamp records app.revision at creation; every later callback compares against it to tell
        // that this preview has gone stale.
        int stamp = app.revision;
        // A one-element array lets the anonymous listener keep a flag across pre-draw calls, so at
        // most one load starts even if another draw pass arrives before removal.
        boolean[] started = {false};
        preview.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            /** Starts at most one thumbnail load once the fixed-size preview has entered the viewport. */
            @Override public boolean onPreDraw() {
                // A stale preview detaches the listener without loading anything.
                if (stamp != app.revision) {
                    remove();
                    return true;
                }
                Rect visible = new Rect();
                // Loading waits until the view is shown and part of it is on screen; off-screen
                // rows give a false result or an empty rect and keep waiting.
                if (!started[0] && preview.isShown() && preview.getGlobalVisibleRect(visible)
                        && visible.height() > 0) {
                    started[0] = true;
                    remove();
                    // The fetch and decode run on app.api.work, so the media bytes are never
                    // handled on the UI thread.
                    app.api.work.execute(() -> loadThumbnail(app, id, video, stamp, preview, progress, image));
                }
                // Returning true lets the current draw proceed in every case.
                return true;
            }

            /**
             * Detaches this listener from the window's view tree observer, reached through the
             * activity's decor view once the preview has left the window.
             */
            public void remove() {
                ViewTreeObserver observer = (preview.isAttachedToWindow() ? preview : app.getWindow().getDecorView()).getViewTreeObserver();
                // removeOnPreDrawListener throws on an observer that is no longer alive, so
                // removal is skipped in that case.
                if (observer.isAlive()) {
                    observer.removeOnPreDrawListener(this);
                }
            }
        });
        return preview;
    }

    /** Produces one preview bitmap away from the main thread, but only while the preview is still current. */
    static void loadThumbnail(MainActivity app, long id, boolean video, int stamp, FrameLayout preview,
                                      ProgressBar progress, ImageView image) {
        try {
            // The message id keys both the request path and the cache name. Any exception from
            // here on, including a failed decode, leads to the tap-to-download placeholder.
            byte[] media = app.offlineBytes("/experience/messages/" + id + "/file", "file_" + id);
            Bitmap bitmap = thumbnail(media, video);
            app.runOnUiThread(new MediaLoadRunnable(stamp, app, preview, bitmap, progress, image, video));
        } catch (Exception ignored) {
            app.runOnUiThread(() -> {
                // Failure text appears only on a current, attached preview; otherwise the callback
                // does nothing.
                if (stamp == app.revision && preview.isAttachedToWindow()) {
                    progress.setVisibility(View.GONE);
                    TextView failed = app.text("Tap to download " + (video ? "video" : "photo"), 14, app.ink);
                    failed.setGravity(Gravity.CENTER);
                    preview.addView(failed, new FrameLayout.LayoutParams(-1, -1));
                }
            });
        }
    }

    /** Extracts a video frame, or decodes a photo downsampled until neither side exceeds 720 pixels. */
    public static Bitmap thumbnail(byte[] media, boolean video) throws IOException {
        if (video) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            SavedMedia.MemorySource source = new SavedMedia.MemorySource(media);
            try {
                retriever.setDataSource(source);
                // The sync frame closest to time zero becomes the thumbnail; a null result becomes
                // the text placeholder in loadThumbnail.
                return retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } finally {
                // The retriever is released and the source closed even when setDataSource or frame
                // extraction throws.
                retriever.release();
                source.close();
            }
        }
        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;
        // A bounds-only decode reads the dimensions without allocating pixels; an unrecognised
        // format leaves them non-positive, which returns null.
        BitmapFactory.decodeByteArray(media, 0, media.length, dimensions);
        if (dimensions.outWidth <= 0 || dimensions.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // The sample doubles until both scaled sides fit within 720. A 3000 by 2000 photo steps
        // through 1, 2 and 4 (3000 / 4 = 750 is still over) and stops at 8, decoding about 375 by
        // 250.
        while (dimensions.outWidth / sample > 720 || dimensions.outHeight / sample > 720) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(media, 0, media.length, options);
    }

    /** Classifies a file name as image, video or file, from its MIME type first and its extension as a fallback. */
    public static String kind(String name) {
        // guessContentTypeFromName can return null for extensions it does not know. The regex
        // checks after it cover those names, and they match case-insensitively because the name is
        // lowercased first, so CLIP.MKV counts as video.
        String mime = URLConnection.guessContentTypeFromName(name);
        String lower = name.toLowerCase(Locale.ROOT);
        if (mime != null && mime.startsWith("image/")) return "image";
        if (mime != null && mime.startsWith("video/")) return "video";
        if (lower.matches(".*\\.(mp4|webm|mov|m4v|3gp|mkv)$")) return "video";
        if (lower.matches(".*\\.(jpg|jpeg|png|webp|gif|bmp|heic|heif)$")) return "image";
        // Names without a recognised media extension, including names with no dot, fall through to
        // file.
        return "file";
    }

    // Static entry points that the helper classes (ActionClickListener2, MediaLoadRunnable) call.
    static void onPreviewClick(MainActivity app, long id, String name, View click) { app.openChatMedia(id, name); }
    static void showThumbnail(int stamp, MainActivity app, FrameLayout preview, Bitmap bitmap, ProgressBar progress, ImageView image, boolean video) {
        // The check is repeated on the UI thread because the revision or the attachment
        // can change while decoding runs.
        if (stamp != app.revision || !preview.isAttachedToWindow()) {
            // A stale preview frees its decoded bitmap.
            if (bitmap != null) {
                bitmap.recycle();
            }
            return;
        }
        progress.setVisibility(View.GONE);
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            TextView fallback = app.text(video ? "▶ Video · Tap to play" : "Photo · Tap to open",
                    14, app.ink);
            fallback.setGravity(Gravity.CENTER);
            preview.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
        }
    }
}
