/*
 * Turns server sync bodies into snapshot objects and folds each one into the snapshot already
 * held. parse normalises the body shape, merge combines the current and incoming message lists by
 * id, and after reports the highest id present. Merged messages come out in ascending id order
 * because they pass through a TreeMap.
 */
package com.priletro.app;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pure JSON merge rules for chat synchronization snapshots. */
final class ChatSnapshot {
    /** Normalizes a bare message array or a snapshot object into one snapshot shape; empty or "null" bodies give an empty snapshot. */
    public static JSONObject parse(String body) throws JSONException {
        if (body == null || body.isEmpty() || body.equals("null")) {
            return new JSONObject().put("messages", new JSONArray());
        }
        // A body starting with a bracket is a bare message array and is wrapped under messages;
        // any other body must already be a JSON object.
        if (body.startsWith("[")) {
            return new JSONObject().put("messages", new JSONArray(body));
        }
        return new JSONObject(body);
    }

    /** Returns the largest message id referenced by a snapshot. */
    public static long after(JSONObject snapshot) {
        JSONArray rows = snapshot.optJSONArray("messages");
        // Starting at 0 means an empty or missing list gives 0, and rows without an id count as 0.
        long result = 0;
        for (int i = 0; rows != null && i < rows.length(); i++) {
            result = Math.max(result, rows.optJSONObject(i).optLong("id"));
        }
        return result;
    }

    /**
     * Applies incoming rows over the current ones (keeping a known "extra" when an update lacks it),
     * then drops cleared and removed ids, hides read marks where asked and blanks deleted messages.
     */
    public static JSONObject merge(JSONObject current, JSONObject incoming) throws JSONException {
        TreeMap<Long, JSONObject> rows = new TreeMap<>();
        // A reset snapshot ignores every current row and keeps only the incoming ones.
        if (!incoming.optBoolean("reset")) {
            JSONArray old = current.optJSONArray("messages");
            for (int i = 0; old != null && i < old.length(); i++) {
                JSONObject row = old.getJSONObject(i);
                rows.put(row.getLong("id"), row);
            }
        }
        JSONArray fresh = incoming.optJSONArray("messages");
        for (int i = 0; fresh != null && i < fresh.length(); i++) {
            JSONObject row = fresh.getJSONObject(i);
            JSONObject previous = rows.get(row.getLong("id"));
            // Incoming rows replace whole rows, except that a missing extra is carried over; a row
            // that has extra, even as JSON null, keeps its own.
            if (previous != null && previous.has("extra") && !row.has("extra")) {
                row.put("extra", previous.get("extra"));
            }
            rows.put(row.getLong("id"), row);
        }
        // Every id at or below cleared_upto_id is dropped. For 120, ids 1 to 120 go and 121 stays;
        // when the key is absent optLong gives 0, so only ids of 0 or below go.
        rows.headMap(incoming.optLong("cleared_upto_id"), true).clear();
        JSONArray removed = incoming.optJSONArray("removed_ids");
        for (int i = 0; removed != null && i < removed.length(); i++) {
            rows.remove(removed.getLong(i));
        }
        Set<Long> readers = new HashSet<>();
        JSONArray reset = incoming.optJSONArray("hide_read_for");
        for (int i = 0; reset != null && i < reset.length(); i++) {
            readers.add(reset.getLong(i));
        }
        JSONArray output = new JSONArray();
        for (JSONObject row : rows.values()) {
            // Rows addressed to a listed recipient lose their read time.
            if (readers.contains(row.optLong("recipient_id"))) {
                row.put("read_at", JSONObject.NULL);
            }
            // A row whose deleted_at is present and not null keeps its place but loses its text
            // and extra.
            if (!row.isNull("deleted_at")) {
                row.put("message", "");
                row.remove("extra");
            }
            output.put(row);
        }
        // The result takes the cursor and cleared_at from the incoming snapshot only; a missing
        // cursor becomes an empty string.
        return new JSONObject()
                .put("messages", output)
                .put("cursor", incoming.optString("cursor", ""))
                .put("cleared_at", incoming.opt("cleared_at"));
    }

    public ChatSnapshot() {
    }
}
