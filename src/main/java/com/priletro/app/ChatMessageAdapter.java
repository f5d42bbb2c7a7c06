/*
 * Shows a chat timeline in a RecyclerView, rebuilding the list off the main thread and letting
 * ListAdapter's DiffUtil rebind only changed rows. rows copies the current chat state and merges
 * it on the single prepare thread through activity.mergeChatTimeline. It then wraps each row as an
 * Item and posts the list back to the UI thread. A version counter, app.revision and the closed
 * flag together discard results overtaken by a newer call, a revision change or close.
 * scrollEpoch, bumped on each user drag, decides whether a new snapshot may move to the last row.
 */
package com.priletro.app;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Applies message snapshots through DiffUtil. */
final class ChatMessageAdapter extends ListAdapter<ChatMessageAdapter.Item, ChatMessageAdapter.Holder> {
    /**
     * Rows match by key, which is the message id or call id. They count as unchanged only when
     * their full JSON text is identical, so any field change rebinds the row.
     */
    static final DiffUtil.ItemCallback<Item> DIFF = new DiffUtil.ItemCallback<Item>() {
        @Override public boolean areItemsTheSame(Item oldItem, Item newItem) { return oldItem.key.equals(newItem.key); }
        @Override public boolean areContentsTheSame(Item oldItem, Item newItem) { return oldItem.signature.equals(newItem.signature); }
    };

    final MainActivity activity;
    final RecyclerView list;
    final LinearLayoutManager layout;
    /**
     * A single thread runs preparations in submission order; shutdownNow in close interrupts the
     * one running.
     */
    final ExecutorService prepare = Executors.newSingleThreadExecutor();
    /**
     * Bumped by every rows call and by close; a prepared result is applied only while its snapshot
     * still equals this.
     */
    int version;
    int scrollEpoch;
    /**
     * Forces a move to the last row on the first applied snapshot, then is cleared.
     */
    boolean first = true;
    boolean closed;

    /** Counts user drags so a background refresh does not jump away from a manual scroll position. */
    public ChatMessageAdapter(MainActivity activity, RecyclerView list, LinearLayoutManager layout) {
        super(DIFF);
        this.activity = activity;
        this.list = list;
        this.layout = layout;
        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                if (state == RecyclerView.SCROLL_STATE_DRAGGING) scrollEpoch++;
            }
        };
        list.addOnScrollListener(scrollListener);
    }

    /** Stops pending timeline preparation and makes later results be ignored. */
    public void close() {
        closed = true;
        // Bumping version also voids a result already posted to the UI thread but not yet run.
        version++;
        prepare.shutdownNow();
    }

    /** Prepares the timeline off the main thread, then applies it if it is still for the current chat. */
    public void rows(JSONArray seed) {
        if (closed) return;
        int snapshot = ++version;
        int revision = activity.revision;
        int startEpoch = scrollEpoch;
        // Measured before the new rows arrive: the view counts as at the bottom when it cannot
        // scroll any further down.
        boolean bottom = first || !list.canScrollVertically(1);
        // Chat state is copied into locals on the calling thread, so the background merge uses the
        // values current at this call.
        JSONArray calls = activity.chatCalls;
        long peer = activity.peerId;
        String clearAt = activity.chatClearedAt;
        prepare.execute(() -> {
            try {
                JSONArray merged = activity.mergeChatTimeline(seed, calls, peer, clearAt);
                ArrayList<Item> next = new ArrayList<>();
                for (int i = 0; i < merged.length(); i++) {
                    next.add(new Item(merged.getJSONObject(i)));
                }
                activity.runOnUiThread(() -> {
                    // The result is dropped if the adapter is closed, a newer rows call exists,
                    // the revision changed, or the activity now holds a different adapter.
                    if (closed || snapshot != version || revision != activity.revision || activity.chatAdapter != this) return;
                    submitList(next, () -> {
                        if (closed || revision != activity.revision) return;
                        // Moves to the last row only on the first snapshot, or when the view was
                        // at the bottom and no drag has started since. If startEpoch is 3 and a
                        // drag made scrollEpoch 4, layout.scrollToPosition is not called.
                        if ((first || (bottom && startEpoch == scrollEpoch)) && !next.isEmpty()) {
                            layout.scrollToPosition(next.size() - 1);
                        }
                        first = false;
                    });
                });
            } catch (Exception ignored) {
            }
        });
    }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout host = new FrameLayout(activity);
        host.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        return new Holder(host);
    }

    @Override public void onBindViewHolder(Holder holder, int position) {
        JSONObject row = getItem(position).row;
        // Each bind discards the old bubble and builds a fresh one from the row, so holders keep
        // no per-row state.
        holder.host.removeAllViews();
        LinearLayout bubble = activity.buildMessageBubble(row);
        // Own messages sit on the right with a 35dp left inset; others sit on the left with a 35dp
        // right inset.
        boolean mine = row.optLong("sender_id") == activity.me.optLong("id");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, mine ? Gravity.RIGHT : Gravity.LEFT);
        params.setMargins(mine ? activity.dp(35) : 0, activity.dp(5), mine ? 0 : activity.dp(35), activity.dp(5));
        holder.host.addView(bubble, params);
    }

    @Override public void onViewRecycled(Holder holder) { holder.host.removeAllViews(); }

    /** Keeps the rendered JSON and comparison keys for one timeline slot. */
    public static final class Item {
        final JSONObject row;
        final String key;
        final String signature;

        public Item(JSONObject source) throws JSONException {
            // row is re-parsed from the JSON text, so each Item owns a separate object that later
            // edits to source cannot change.
            signature = source.toString();
            row = new JSONObject(signature);
            // Calls and messages use different key prefixes, so a call and a message with the same
            // number never collide.
            key = row.optBoolean("_call") ? "call:" + row.optString("_call_id")
                    : "message:" + row.optLong("id");
        }
    }

    /** Owns a reusable container for exactly one bubble at a time. */
    public static final class Holder extends RecyclerView.ViewHolder {
        final FrameLayout host;
        public Holder(FrameLayout host) {
            super(host);
            this.host = host;
        }
    }
}
