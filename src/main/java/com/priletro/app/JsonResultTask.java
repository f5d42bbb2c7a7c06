/*
 * Supplies a background Task that builds a JSON request from two JSONObjects. Mode 0 produces the
 * filters request and any other mode the profile edit submission. IOException and JSONException
 * from the MainActivity method propagate to whoever runs the task.
 */
package com.priletro.app;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonResultTask implements MainActivity.Task {
    public final int mode;
    public final MainActivity activity;
    public final JSONObject first;
    public final JSONObject second;

    public JsonResultTask(int mode, MainActivity activity, JSONObject first, JSONObject second) {
        this.mode = mode;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final JSONObject run() throws IOException, JSONException {
        switch (this.mode) {
            case 0:
                return MainActivity.filtersRequest(this.activity, this.first, this.second);
            default:
                return MainActivity.submitProfileEdit(this.activity, this.first, this.second);
        }
    }
}
