/*
 * Loads JSON pages for the signed-in user from three tiers: an in-memory map of recent snapshots,
 * a persistent store reached through activity.store, and a network task supplied by the caller.
 * load shows any memory snapshot at once, adds a spinner when there is none, and hands fetch to
 * the worker executor. fetch may show the stored copy, then runs the task and posts apply to the
 * UI thread. Every callback captures user, token, generation and screen revision, and valid drops
 * the work if any of them changed.
 */
package com.priletro.app;

import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePages {
    /**
     * A page body with the elapsedRealtime moment it was captured, which load uses to decide
     * whether the copy is fresh enough to skip the network.
     */
    public static final class Snapshot {
        final String json;
        final long at = SystemClock.elapsedRealtime();
        public Snapshot(String json) { this.json = json; }
    }
    final MainActivity activity;
    /**
     * Access-ordered because the third argument is true, so reads count as use; putting a 25th key
     * evicts the least recently used entry.
     */
    final Map<String, Snapshot> memory = Collections.synchronizedMap(new LinkedHashMap<String, Snapshot>(24, .75f, true) {
        @Override public boolean removeEldestEntry(Map.Entry<String, Snapshot> e) { return size() > 24; }
    });
    /**
     * Keys marked by forget; fetch ignores the stored copy of these unless offline, and apply
     * unmarks a key once fresh data is shown.
     */
    final Set<String> dirty = Collections.synchronizedSet(new HashSet<>());
    /**
     * Bumped by clear; callbacks compare the value captured at load time, so work started before a
     * clear is discarded.
     */
    volatile int generation;

    public NativePages(MainActivity activity) { this.activity = activity; }
    public void clear() { generation++; memory.clear(); dirty.clear(); }
    /**
     * The store entry is not deleted, only bypassed through dirty.
     */
    public void forget(String path) { String key = activity.origin + '|' + activity.me.optLong("id") + '|' + path; memory.remove(key); dirty.add(key); }
    public boolean valid(long user, String token, int generation) { return generation == this.generation && user == activity.me.optLong("id") && token.equals(activity.api.token) && !activity.isFinishing(); }
    public void load(String path, boolean cache, MainActivity.Task task, MainActivity.Done done) {
        long user = activity.me.optLong("id"); String token = activity.api.token; String key = activity.origin + "|" + user + "|" + path;
        // current holds the JSON now on screen and is shared with fetch and apply, so they know
        // whether anything was shown and whether new data differs.
        int screen = activity.revision; int generation = this.generation; String[] current = {null};
        Snapshot snapshot = memory.get(key);
        if (snapshot != null) {
            // A parse or callback failure leaves current null, so the early return is skipped and
            // the network is tried.
            try { JSONObject data = new JSONObject(snapshot.json); data.put("_offline", !activity.internetAvailable()); done.accept(data); current[0] = snapshot.json; } catch (Exception ignored) {}
            // A recently cached page is shown without refetching, except for discover.
            if (current[0] != null && SystemClock.elapsedRealtime() - snapshot.at < 15000 && !path.equals("discover")) return;
        }
        View[] loading = {null};
        // Runs before the fetch is queued, so loading[0] is set before any UI callback from fetch
        // reads it; index 0 puts the spinner above existing content.
        if (snapshot == null) activity.runOnUiThread(() -> {
            if (!valid(user, token, generation) || screen != activity.revision) return;
            ViewGroup parent = activity.screen.equals("form") ? activity.root : activity.body;
            if (parent == null) return;
            LinearLayout row = activity.row(); row.setGravity(Gravity.CENTER); row.setPadding(activity.dp(8), activity.dp(12), activity.dp(8), activity.dp(12));
            ProgressBar spinner = new ProgressBar(activity); spinner.setIndeterminate(true); spinner.setContentDescription("Loading");
            row.addView(spinner, new LinearLayout.LayoutParams(activity.dp(24), activity.dp(24))); parent.addView(row, 0, new LinearLayout.LayoutParams(-1, -2)); loading[0] = row;
        });
        activity.api.work.execute(() -> fetch(cache, snapshot, key, user, path, token, generation, screen, done, current, task, loading));
    }

    public void removeLoading(View view) { if (view != null && view.getParent() instanceof ViewGroup group) group.removeView(view); }

    private void fetch(boolean cache, Snapshot snapshot, String key, long user, String path, String token, int generation, int screen, MainActivity.Done done, String[] current, MainActivity.Task task, View[] loading) {
        // The stored copy is used only when no memory snapshot exists and the key is clean, or
        // when offline, where an outdated copy beats nothing. The string "null" counts as empty.
        if (cache && snapshot == null && (!dirty.contains(key) || !activity.internetAvailable())) try {
            String stored = activity.store.execute(MainActivity.obj("user", String.valueOf(user), "key", path, "action", "get")).optString("value", "");
            if (!stored.isEmpty() && !stored.equals("null")) {
                JSONObject data = new JSONObject(stored); String json = data.toString(); memory.put(key, new Snapshot(json));
                data.put("_offline", !activity.internetAvailable());
                activity.runOnUiThread(() -> { if (valid(user, token, generation) && screen == activity.revision) try { done.accept(data); current[0] = json; } catch (Exception ignored) {} });
            }
        } catch (Exception ignored) {}
        try {
            // Being offline takes the error path, which removes the spinner and offers Retry if
            // nothing was shown.
            if (!activity.internetAvailable()) throw new IOException("Offline");
            // _offline is a local display flag, stripped so it never reaches the cached copies.
            JSONObject data = task.run(); data.remove("_offline"); String json = data.toString();
            if (valid(user, token, generation)) activity.runOnUiThread(() -> apply(user, token, generation, screen, loading, current, json, key, cache, path, done, data));
        } catch (Exception e) {
            activity.runOnUiThread(() -> { if (!valid(user, token, generation) || screen != activity.revision) return;
                removeLoading(loading[0]); loading[0] = null;
                // A 401 goes to activity.error instead of the retry row, even over a cached page.
                if (e instanceof NativeApi.Failure failure && failure.status == 401) { activity.error(e); return; }
                if (current[0] == null) { ViewGroup parent = activity.screen.equals("form") ? activity.root : activity.body;
                    if (parent != null) { LinearLayout row = activity.column(); row.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12)); row.addView(activity.text("Could not load. Check your connection.", 14, activity.muted)); row.addView(activity.button("Retry", () -> { parent.removeView(row); load(path, cache, task, done); })); parent.addView(row); } } });
        }
    }

    private void apply(long user, String token, int generation, int screen, View[] loading, String[] current, String json, String key, boolean cache, String path, MainActivity.Done done, JSONObject data) {
        if (!valid(user, token, generation) || screen != activity.revision) return; removeLoading(loading[0]); loading[0] = null;
        // Keep the shown page while it is unchanged or the user is swiping or typing.
        if (current[0] != null && (json.equals(current[0]) || (activity.screen.equals("discover") && (activity.deckIndex > 0 || activity.swiping)) || activity.getCurrentFocus() instanceof EditText)) return; memory.put(key, new Snapshot(json)); dirty.remove(key); current[0] = json;
        // Skipped if memory already holds different JSON for the key, so a slower older write
        // cannot overwrite a newer one; locking activity.store serialises it with
        // removeDiscoveryProfile.
        if (cache) activity.api.work.execute(() -> { try { synchronized (activity.store) { if (valid(user, token, generation)) { Snapshot value = memory.get(key); if (value != null && value.json.equals(json)) activity.store.execute(MainActivity.obj("user", String.valueOf(user), "key", path, "action", "set", "value", json)); } } } catch (Exception ignored) {} });
        try { done.accept(data); } catch (Exception e) { activity.error(e); }
    }
    /**
     * Memory only, stamped now, so a load within 15 seconds reuses it (except discover).
     */
    public void remember(String path, JSONObject data) { memory.put(activity.origin + "|" + activity.me.optLong("id") + "|" + path, new Snapshot(data.toString())); }

    /**
     * Example: cached profiles with ids 4, 7, 9 and id 7 leave 4, 9, so a dismissed profile does
     * not reappear. Nothing happens without a cached discover page or a signed-in user.
     */
    public void removeDiscoveryProfile(long id) {
        long user = activity.me.optLong("id"); String token = activity.api.token, key = activity.origin + "|" + user + "|discover"; Snapshot old = memory.get(key);
        if (old == null || user <= 0) return;
        try {
            JSONObject data = new JSONObject(old.json); JSONArray profiles = data.optJSONArray("profiles"); if (profiles == null) return;
            JSONArray next = new JSONArray();
            for (int i = 0; i < profiles.length(); i++) { JSONObject profile = profiles.optJSONObject(i); if (profile != null && profile.optLong("id") != id) next.put(profile); }
            data.put("profiles", next); String json = data.toString(); memory.put(key, new Snapshot(json));
            activity.api.work.execute(new NativeTaskRunnable(this, user, token, key, json));
        } catch (Exception ignored) {}
    }

    // Static entry points that the helper classes (NativePagesRunnable, NativeTaskRunnable) call.
    static void applyLoaded(NativePages pages, long user, String token, int generation, int screen, View[] loading, String[] current, String json, String key, boolean cache, String path, MainActivity.Done done, JSONObject data) { pages.apply(user, token, generation, screen, loading, current, json, key, cache, path, done, data); }
    static void fetchPage(NativePages pages, boolean cache, Snapshot snapshot, String key, long user, String path, String token, int generation, int screen, MainActivity.Done done, String[] current, MainActivity.Task task, View[] loading) { pages.fetch(cache, snapshot, key, user, path, token, generation, screen, done, current, task, loading); }
    static void saveDiscoveryProfile(NativePages pages, long user, String token, String key, String json) {
        MainActivity activity = pages.activity; Map<String, Snapshot> memory = pages.memory;
        if (user != activity.me.optLong("id") || !token.equals(activity.api.token)) return;
        try { synchronized (activity.store) { Snapshot value = memory.get(key); if (value != null && value.json.equals(json)) activity.store.execute(MainActivity.obj("user", String.valueOf(user), "key", "discover", "action", "set", "value", json)); } } catch (Exception ignored) {}
    }
}
