/*
 * Loads photos and gallery cover images into ImageViews on background threads. Results go to an
 * in-memory bitmap cache, a per-user byte store on activity.mediaStore and a timed cache of
 * gallery JSON. Requests for the same key are merged: the first caller queues a worker job, later
 * callers join its pending list, and a UI-thread apply step empties that list. Each job keeps the
 * token, user id and generation from when it was requested, and valid() rejects its result after
 * clear(), close() or a change of token or user. avatar() reduces a gallery to its first photo and
 * passes it to photo().
 */
package com.priletro.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeImages {
    final MainActivity activity;
    /**
     * Two pools of two threads each, so photo decoding and gallery lookups never wait in each
     * other's queue.
     */
    final ExecutorService workers = Executors.newFixedThreadPool(2), galleryWorkers = Executors.newFixedThreadPool(2);
    /**
     * Capacity is counted in bytes, since sizeOf returns each bitmap's allocation size. It is one
     * eighth of the heap limit, kept between 4 MiB and 24 MiB; a 256 MiB heap gives 32 MiB, which
     * is cut down to 24 MiB.
     */
    final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>((int) Math.max(4194304, Math.min(25165824, Runtime.getRuntime().maxMemory() / 8))) {
        @Override
        public int sizeOf(String key, Bitmap image) { return image.getAllocationByteCount(); }
    };
    final Map<String, Gallery> galleries = new ConcurrentHashMap<>();
    /**
     * Each list holds every view waiting on one in-flight request. These are plain HashMaps, so
     * every access locks on the map itself.
     */
    final Map<String, List<Target>> photoPending = new HashMap<>(), galleryPending = new HashMap<>();
    volatile boolean closed;
    /**
     * clear() increments this, and jobs compare the value they captured against it to drop stale
     * results.
     */
    volatile int generation;

    public NativeImages(MainActivity activity) { this.activity = activity; }

    public void close() {closed = true; clear(); workers.shutdownNow(); galleryWorkers.shutdownNow();}

    public static class Target {
        /**
         * The view is held through a weak reference, so a queued request does not keep it alive.
         * revision is activity.revision at request time, and results that arrive after it changes
         * are ignored.
         */
        final WeakReference<ImageView> image; final int width, revision;
        public Target(ImageView image, int width, int revision) { this.image = new WeakReference<>(image); this.width = width; this.revision = revision; }
    }

    public void photo(ImageView image, long photoId, int width) {
        if (closed) return;
        // The key holds origin, user and width, so cached bitmaps never cross accounts or servers
        // and each size is cached on its own.
        long userId = activity.me.optLong("id"); String token = activity.api.token, origin = activity.origin, key = origin + "|" + userId + "|" + photoId + "|" + width;
        // The tag records the key this view wants now, so applyPhoto can skip a view that has
        // since been given another photo.
        image.setTag(key); Bitmap cached = bitmaps.get(key);
        if (cached != null) { image.setImageBitmap(cached); return; }
        image.setImageDrawable(null);
        Target target = new Target(image, width, activity.revision); int currentGeneration = generation;
        synchronized (photoPending) {
            List<Target> pending = photoPending.get(key);
            // A request for this key is already running, and this view will be served when it
            // finishes.
            if (pending != null) {pending.add(target); return;}
            photoPending.put(key, new ArrayList<>(Collections.singletonList(target)));
        }
        workers.execute(() -> {
            Bitmap bitmap = null;
            NativeApi api = new NativeApi(origin); api.token = token;
            try {
                String cacheKey = "photo_" + photoId + "_" + width;
                // The per-user store is checked before the network. Fetched bytes are saved only
                // if the session is unchanged.
                byte[] bytes = activity.mediaStore.get(userId, cacheKey);
                if (bytes == null) {
                    bytes = api.bytes("/gallery/photo/" + photoId + "?width=" + width, "GET", null);
                    if (valid(token, userId, currentGeneration)) activity.mediaStore.put(userId, cacheKey, bytes);
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // The sample size doubles until both sides are at most twice the requested width.
                // At width 500, a 4000x3000 image gets sample 4 and decodes to 1000x750.
                int sample = 1; while (bounds.outWidth / sample > width * 2 || bounds.outHeight / sample > width * 2) sample *= 2;
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample; bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (bitmap != null && valid(token, userId, currentGeneration)) bitmaps.put(key, bitmap);
            } catch (Exception ignored) {}
            finally {api.work.shutdown();}
            Bitmap done = bitmap;
            // This is posted even when the fetch or decode failed, so the pending list for this
            // key can be emptied. A null bitmap just leaves the views blank.
            activity.runOnUiThread(() -> applyPhoto(token, userId, currentGeneration, key, done));
        });
    }

    private void applyPhoto(String token, long userId, int generation, String key, Bitmap bitmap) {
        // The key's waiting list is emptied even when the result is stale, so later requests for
        // it start afresh; only after clear(), which already emptied it, is it left to newer ones.
        List<Target> targets; synchronized (photoPending) {targets = generation == this.generation ? photoPending.remove(key) : null;}
        if (!valid(token, userId, generation) || targets == null || bitmap == null) return;
        for (Target target : targets) {
            // A view is updated only if it still exists, the activity revision is unchanged and
            // its tag still names this key.
            ImageView image = target.image.get(); if (image != null && target.revision == activity.revision && key.equals(image.getTag())) image.setImageBitmap(bitmap);
        }
    }

    public void avatar(ImageView image, long galleryId, int width) {
        if (closed) return;
        long userId = activity.me.optLong("id"); String token = activity.api.token, origin = activity.origin, key = origin + "|" + userId + "|gallery|" + galleryId;
        Gallery cached = galleries.get(key);
        // A cached gallery is shown at once. If it is under 60 seconds old the method stops here;
        // otherwise it goes on to fetch a fresh copy.
        if (cached != null) {applyGallery(image, cached.data, width); if (SystemClock.elapsedRealtime() - cached.time < 60000) return;}
        int currentGeneration = generation; Target target = new Target(image, width, activity.revision);
        synchronized (galleryPending) {
            List<Target> pending = galleryPending.get(key);
            if (pending != null) {pending.add(target); return;}
            galleryPending.put(key, new ArrayList<>(Collections.singletonList(target)));
        }
        galleryWorkers.execute(() -> {
            JSONObject gallery = null; NativeApi api = new NativeApi(origin); api.token = token;
            try {
                JSONObject local = activity.store.execute(MainActivity.obj("user", String.valueOf(userId), "key", "gallery_" + galleryId, "action", "get"));
                // The stored copy is the starting point, and an empty value or the literal "null"
                // counts as none.
                String value = local.optString("value", ""); if (!value.isEmpty() && !value.equals("null")) gallery = new JSONObject(value);
                // When online, the server copy replaces the stored one and is written back only if
                // the session is unchanged.
                if (activity.internetAvailable()) {
                    gallery = api.get("/gallery/" + galleryId); if (valid(token, userId, currentGeneration)) activity.store.execute(MainActivity.obj("user", String.valueOf(userId), "key", "gallery_" + galleryId, "action", "set", "value", gallery.toString()));
                }
                if (gallery != null && valid(token, userId, currentGeneration)) galleries.put(key, new Gallery(gallery));
            } catch (Exception ignored) {}
            finally {api.work.shutdown();}
            JSONObject done = gallery;
            activity.runOnUiThread(() -> applyAvatar(token, userId, currentGeneration, key, done));
        });
    }

    private void applyAvatar(String token, long userId, int generation, String key, JSONObject gallery) {
        List<Target> targets; synchronized (galleryPending) {targets = generation == this.generation ? galleryPending.remove(key) : null;}
        if (!valid(token, userId, generation) || targets == null || gallery == null) return;
        for (Target target : targets) {
            // Each waiting view resolves the gallery using the width it asked for.
            ImageView image = target.image.get(); if (image != null && target.revision == activity.revision) applyGallery(image, gallery, target.width);
        }
    }

    public void applyGallery(ImageView image, JSONObject gallery, int width) {
        JSONArray photos = gallery.optJSONArray("photos"); if (photos == null || photos.length() == 0) return;
        // The first entry may be an object with an id or a bare number. A missing or non-positive
        // id shows nothing.
        JSONObject first = photos.optJSONObject(0); long photoId = first == null ? photos.optLong(0) : first.optLong("id"); if (photoId > 0) photo(image, photoId, width);
    }

    public void clear() {
        // The generation is incremented first, so every job in flight fails valid() and neither
        // caches nor displays its result.
        generation++; galleries.clear(); bitmaps.evictAll();
        synchronized (photoPending) {photoPending.clear();} synchronized (galleryPending) {galleryPending.clear();}
    }
    /**
     * All four must match the snapshot taken at request time, and after close() every result is
     * rejected.
     */
    public boolean valid(String token, long userId, int currentGeneration) { return !closed && currentGeneration == generation && token.equals(activity.api.token) && userId == activity.me.optLong("id"); }
    /**
     * time comes from elapsedRealtime, so the 60-second freshness check in avatar is unaffected by
     * wall-clock changes.
     */
    public static class Gallery {JSONObject data; long time; public Gallery(JSONObject value) { data = value; time = SystemClock.elapsedRealtime(); }}

    // Static entry points that the helper classes (ImageTask) call.
    static void deliverPhoto(NativeImages images, String token, long userId, int generation, String key, Bitmap bitmap) { images.applyPhoto(token, userId, generation, key, bitmap); }
    static void deliverAvatar(NativeImages images, String token, long userId, int generation, String key, JSONObject gallery) { images.applyAvatar(token, userId, generation, key, gallery); }
}
