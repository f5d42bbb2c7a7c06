/*
 * Runnable that later passes an int, the activity and two JSONObjects to applySwipe for mode 0, or
 * to onChatOpened for any other mode.
 */
package com.priletro.app;

import org.json.JSONObject;

public final class JsonPairTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final int count;
    public final JSONObject json;
    public final JSONObject json2;

    /**
     * The first int is the count and the last is the mode. Both targets take count first, before
     * the activity, and the two JSON objects keep their order.
     */
    public JsonPairTask(MainActivity mainActivity, int i, JSONObject json, JSONObject json2, int i2) {
        this.mode = i2;
        this.activity = mainActivity;
        this.count = i;
        this.json = json;
        this.json2 = json2;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                JSONObject jSONObject = this.json;
                JSONObject jSONObject2 = this.json2;
                MainActivity.applySwipe(this.count, this.activity, jSONObject, jSONObject2);
                break;
            default:
                JSONObject jSONObject3 = this.json;
                JSONObject jSONObject4 = this.json2;
                MainActivity.onChatOpened(this.count, this.activity, jSONObject3, jSONObject4);
                break;
        }
    }
}
