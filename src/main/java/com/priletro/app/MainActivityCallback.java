/*
 * Serves as both the background Task and its Done callback for several MainActivity requests. kind
 * selects which method run() or accept() forwards to, and the activity and payload are cast to the
 * types that method expects; run() produces a JSONObject and accept() receives one.
 */
package com.priletro.app;

import android.location.Location;
import android.widget.EditText;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivityCallback implements MainActivity.Task, MainActivity.Done {
    public final Object activity;

    public final Object payload;

    public final int kind;

    public MainActivityCallback(Object activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    /**
     * Only kind 1 has its own accept branch; every other kind, including the ones used for run(),
     * treats the payload as a Runnable here.
     */
    @Override public void accept(JSONObject result) {
        switch (kind) {
            case 1:
                MainActivity.invokeOnAppPreferencesSaved((MainActivity) activity, (Map) payload, result);
                break;
            default:
                MainActivity.handleUnmatch((MainActivity) activity, (Runnable) payload, result);
                break;
        }
    }

    @Override public JSONObject run() throws IOException, JSONException {
        JSONObject terminal_result;
        // Only kinds 0 and 3 are matched; the default branch casts activity to LocationUpdateListener and
        // payload to Location for every other kind.
        switch (kind) {
            case 0:
                terminal_result = MainActivity.invokePrompts((MainActivity) activity, (JSONArray) payload);
                break;
            case 3:
                terminal_result = MainActivity.fetchForgotResult((MainActivity) activity, (EditText) payload);
                break;
            default:
                terminal_result = LocationUpdateListener.requestLocationUpdate((LocationUpdateListener) activity, (Location) payload);
                break;
        }
        return terminal_result;
    }
}
