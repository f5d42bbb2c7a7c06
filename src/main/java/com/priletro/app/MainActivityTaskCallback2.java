/*
 * Pairs a MainActivity with one String and, depending on kind, acts as the background Task, the
 * Done callback or both for MainActivity requests. The same text reaches whichever method runs.
 */
package com.priletro.app;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivityTaskCallback2 implements MainActivity.Done, MainActivity.Task {
    public final String text;

    public final MainActivity activity;

    public final int kind;

    public MainActivityTaskCallback2(MainActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    /**
     * accept() matches kinds 0, 2 and 3; kinds 1 and 4, which run() matches, and any other value
     * land on downloadAttachment here.
     */
    @Override public void accept(JSONObject result) throws JSONException {
        switch (kind) {
            case 0:
                MainActivity.openChatMediaDone(activity, text, result);
                break;
            case 2:
                MainActivity.handleLikeAction(activity, text, result);
                break;
            case 3:
                MainActivity.bootUser(activity, text, result);
                break;
            default:
                MainActivity.downloadAttachment(activity, text, result);
                break;
        }
    }

    @Override public JSONObject run() throws Exception {
        JSONObject terminal_result;
        // Only 1 and 4 are matched here; every other kind, including those handled in accept, runs
        // exchangeGoogleToken when used as a Task.
        switch (kind) {
            case 1:
                terminal_result = MainActivity.performLikeAction(activity, text);
                break;
            case 4:
                terminal_result = MainActivity.exploreGoalRequest(activity, text);
                break;
            default:
                terminal_result = MainActivity.exchangeGoogleToken(activity, text);
                break;
        }
        return terminal_result;
    }
}
