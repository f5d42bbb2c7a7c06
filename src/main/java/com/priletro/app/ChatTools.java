/*
 * Builds the emoji picker shown beside the chat composer. emojiPanel stacks a heading above a
 * RecyclerView grid whose column count follows the screen width. read supplies the emoji list from
 * a bundled JSON asset, which is parsed once and cached in the static catalogue. EmojiAdapter
 * binds one cell per emoji, and each tap edits the composer's text directly.
 */
package com.priletro.app;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** Chat composer helpers: the emoji picker panel. */
final class ChatTools {
    /** Builds a heading over a grid of focusable emoji cells that insert into the composer. */
    public static View emojiPanel(MainActivity app, EditText composer) {
        LinearLayout panel = app.column();
        panel.setPadding(app.dp(8), app.dp(4), app.dp(8), app.dp(4));
        panel.setBackgroundColor(0xfffaf7fb);
        TextView heading = app.text("Emoji", 13, app.muted); heading.setTypeface(null, Typeface.BOLD);
        heading.setPadding(app.dp(6), app.dp(2), app.dp(6), app.dp(4));
        panel.addView(heading, new LinearLayout.LayoutParams(-1, -2));
        RecyclerView grid = new RecyclerView(app);
        grid.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        grid.setPadding(app.dp(2), 0, app.dp(2), app.dp(4));
        grid.setClipToPadding(false);
        // Roughly one column per 44dp of width, clamped to between 5 and 9; if dp(44) is 132
        // pixels, a 1080-pixel-wide screen gives 1080 / 132 = 8 columns.
        int columns = Math.max(5, Math.min(9, app.getResources().getDisplayMetrics().widthPixels / app.dp(44)));
        grid.setLayoutManager(new GridLayoutManager(app, columns));
        grid.setAdapter(new EmojiAdapter(app, read(app), composer));
        // Zero height with weight 1 gives the grid the panel's remaining height, so it scrolls
        // inside the panel.
        panel.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        return panel;
    }

    /** Loads and caches the bundled emoji catalogue; entries without a value are skipped. */
    private static List<Emoji> read(MainActivity app) {
        ArrayList<Emoji> result = new ArrayList<>();
        try {
            // The asset is parsed only while catalogue is null, and later panels reuse the result.
            // If reading or parsing fails, catalogue stays null and the next call tries again.
            if (catalogue == null) {
                try (InputStream input = app.getAssets().open("chat-emoji.json")) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    // Reads 8 KB at a time until end of stream, then decodes the whole buffer as
                    // UTF-8.
                    for (int amount; (amount = input.read(chunk)) != -1; ) bytes.write(chunk, 0, amount);
                    catalogue = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                }
            }
            for (int i = 0; i < catalogue.length(); i++) {
                // Each entry is an array of value then label; non-array entries are skipped, and a
                // missing label becomes Emoji.
                JSONArray row = catalogue.optJSONArray(i);
                if (row != null) {
                    String value = row.optString(0);
                    if (!value.isEmpty()) result.add(new Emoji(value, row.optString(1, "Emoji")));
                }
            }
        } catch (Exception ignored) { }
        return result;
    }

    /**
     * Static, so it is shared by every panel; only read assigns it.
     */
    static JSONArray catalogue;

    /** One emoji and its accessibility label. */
    public static final class Emoji {
        final String value;
        final String label;
        public Emoji(String value, String label) { this.value = value; this.label = label; }
    }

    /** Binds emoji cells; a tap replaces the composer's current selection with the emoji. */
    public static final class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.Holder> {
        final MainActivity activity;
        final List<Emoji> rows;
        final EditText composer;

        public EmojiAdapter(MainActivity activity, List<Emoji> rows, EditText composer) {
            this.activity = activity;
            this.rows = rows;
            this.composer = composer;
        }

        @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(activity);
            view.setGravity(Gravity.CENTER);
            view.setTextSize(24);
            view.setMinHeight(activity.dp(44));
            view.setBackground(activity.bg(0, 8));
            // Focusable so cells can be reached by keyboard or accessibility navigation, not only
            // by touch.
            view.setFocusable(true);
            return new Holder(view);
        }

        @Override public void onBindViewHolder(Holder holder, int position) {
            Emoji row = rows.get(position);
            holder.text.setText(row.value);
            holder.text.setContentDescription(row.label);
            holder.text.setOnClickListener(new ClickDispatcher(this, row, 0));
        }

        @Override public int getItemCount() { return rows.size(); }

        /** Holds one emoji cell for view recycling. */
        public static final class Holder extends RecyclerView.ViewHolder {
            final TextView text;
            public Holder(TextView text) { super(text); this.text = text; }
        }

        // Static entry point that ClickDispatcher calls.
        static void onEmojiClick(EmojiAdapter adapter, Emoji row, View view) {
            EditText composer = adapter.composer;
            // Selection ends may be reversed or negative. With no selection the emoji is
            // appended, a bare cursor inserts it, and a range is replaced. For the text abc
            // with start 2 and end 0, the emoji replaces ab.
            int start = composer.getSelectionStart(); int end = composer.getSelectionEnd();
            if (start < 0) start = composer.length(); if (end < 0) end = start;
            composer.getText().replace(Math.min(start, end), Math.max(start, end), row.value);
        }
    }

    public ChatTools() { }
}
