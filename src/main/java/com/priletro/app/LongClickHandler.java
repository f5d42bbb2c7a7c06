/*
 * Routes a view's long press to one of three static MainActivity handlers, chosen by a fixed kind
 * code, and passes along the activity and JSON object captured at construction.
 */
package com.priletro.app;

import android.view.View;

import org.json.JSONObject;

public final class LongClickHandler implements View.OnLongClickListener {
    public final MainActivity activity;

    public final JSONObject json;

    public final int kind;

    public LongClickHandler(int kind, MainActivity activity, JSONObject json) {
        this.kind = kind;
        this.activity = activity;
        this.json = json;
    }

    @Override public boolean onLongClick(View v) {
        boolean terminal_result;
        // Kinds 0 and 1 pick the two checks, and every other value, including negatives, falls to
        // onMessageBubbleLongPress; the boolean returned tells Android whether the long click was
        // consumed.
        switch (kind) {
            case 0:
                terminal_result = MainActivity.invokePersonLongClick114(activity, json, v);
                break;
            case 1:
                terminal_result = MainActivity.invokeBuildMessageBubbleLongClick195(activity, json, v);
                break;
            default:
                terminal_result = MainActivity.onMessageBubbleLongPress(activity, json, v);
                break;
        }
        return terminal_result;
    }
}
