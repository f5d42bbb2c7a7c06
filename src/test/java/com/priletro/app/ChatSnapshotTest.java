/*
 * Unit tests of ChatSnapshot's static parse, after and merge functions, run under Robolectric
 * without the app harness. Each input goes through parse first, so merge always sees the
 * normalized object with a messages array. The ids helper renders the merged rows' ids
 * comma-joined, which checks both which rows are present and their order.
 */
package com.priletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatSnapshotTest {
    private static JSONObject snapshot(String json) throws Exception { return ChatSnapshot.parse(json); }

    private static String ids(JSONObject merged) throws Exception {
        StringBuilder out = new StringBuilder();
        JSONArray rows = merged.getJSONArray("messages");
        // The first id gets no separator, so rows 2, 3 and 5 give "2,3,5".
        for (int i = 0; i < rows.length(); i++) out.append(i == 0 ? "" : ",").append(rows.getJSONObject(i).getLong("id"));
        return out.toString();
    }

    @Test public void parseWrapsABareArrayAndTreatsNullAsEmpty() throws Exception {
        assertEquals(2, snapshot("[{\"id\":1},{\"id\":2}]").getJSONArray("messages").length());
        assertEquals(0, snapshot("null").getJSONArray("messages").length());
        // For rows [7, 3], after gives 7, the first and largest id.
        assertEquals(7, ChatSnapshot.after(snapshot("[{\"id\":7},{\"id\":3}]")));
    }

    @Test public void mergeReplacesRowsByIdInIdOrderAndKeepsAKnownExtra() throws Exception {
        // Row 5 is in both inputs. The new row replaces the old one but keeps its extra, because
        // the new row has none. Rows come out sorted by id, and the cursor c1 is carried over.
        JSONObject merged = ChatSnapshot.merge(snapshot("[{\"id\":5,\"message\":\"old\",\"extra\":{\"e\":1}},{\"id\":2}]"),
                snapshot("{\"messages\":[{\"id\":5,\"message\":\"new\"},{\"id\":3}],\"cursor\":\"c1\"}"));
        assertEquals("2,3,5", ids(merged));
        JSONObject five = merged.getJSONArray("messages").getJSONObject(2);
        assertEquals("new", five.getString("message"));
        assertEquals(1, five.getJSONObject("extra").getInt("e"));
        assertEquals("c1", merged.getString("cursor"));
    }

    @Test public void resetDropsEveryCurrentRow() throws Exception {
        // With reset set, rows 1 and 2 are discarded and only 9 remains.
        assertEquals("9", ids(ChatSnapshot.merge(snapshot("[{\"id\":1},{\"id\":2}]"), snapshot("{\"reset\":true,\"messages\":[{\"id\":9}]}"))));
    }

    @Test public void clearedAndRemovedIdsAreDropped() throws Exception {
        // cleared_upto_id 2 drops ids 1 and 2, since the bound is included, and removed_ids drops
        // 4, which leaves only 3.
        JSONObject merged = ChatSnapshot.merge(snapshot("[{\"id\":1},{\"id\":2},{\"id\":3},{\"id\":4}]"),
                snapshot("{\"cleared_upto_id\":2,\"removed_ids\":[4]}"));
        assertEquals("3", ids(merged));
    }

    @Test public void deletedRowsLoseTextAndExtraAndHiddenReadersLoseReadAt() throws Exception {
        // Row 1 has deleted_at, so its text becomes "" and its extra is removed. hide_read_for [8]
        // nulls read_at only on the row whose recipient_id is 8, and row 3, for recipient 9, keeps
        // its read_at.
        JSONObject merged = ChatSnapshot.merge(snapshot("[{\"id\":1,\"message\":\"hi\",\"extra\":{},\"deleted_at\":\"2024-01-01\"},"
                + "{\"id\":2,\"recipient_id\":8,\"read_at\":\"2024-01-02\"},{\"id\":3,\"recipient_id\":9,\"read_at\":\"2024-01-02\"}]"),
                snapshot("{\"hide_read_for\":[8]}"));
        JSONArray rows = merged.getJSONArray("messages");
        assertEquals("", rows.getJSONObject(0).getString("message"));
        assertFalse(rows.getJSONObject(0).has("extra"));
        assertTrue(rows.getJSONObject(1).isNull("read_at"));
        assertFalse(rows.getJSONObject(2).isNull("read_at"));
    }
}
