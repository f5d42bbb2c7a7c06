/*
 * Serves as both a background Task that builds a JSON request and a Done callback that consumes a
 * JSON response for MainActivity. run picks a request by mode: 1 builds message options from text,
 * 2 builds a help request, and any other mode builds message options from an EditText. accept
 * ignores mode and always rebuilds the edit-profile form.
 */
package com.priletro.app;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivityJsonCallback implements MainActivity.Done, MainActivity.Task {
    public final int mode;
    public final MainActivity activity;
    public final Object first;
    public final Object second;

    public MainActivityJsonCallback(MainActivity activity, Object first, Object second, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public void accept(JSONObject object) {
        // Here first must be the LinkedHashMap and second the LinearLayout, unlike the roles the
        // same fields play in run.
        MainActivity.invokeEditProfileResult292(this.activity, (LinkedHashMap) this.first, (LinearLayout) this.second, object);
    }

    @Override
    public JSONObject run() throws IOException, JSONException {
        switch (this.mode) {
            case 1:
                MainActivity mainActivity = this.activity;
                // Argument order flips in this branch: second is the String and first the
                // JSONObject.
                return MainActivity.messageOptionsRequestText(mainActivity, (String) this.second, (JSONObject) this.first);
            case 2:
                return MainActivity.helpRequest(this.activity, (Spinner) this.first, (EditText) this.second);
            default:
                return MainActivity.messageOptionsRequest(this.activity, (JSONObject) this.first, (EditText) this.second);
        }
    }
}
