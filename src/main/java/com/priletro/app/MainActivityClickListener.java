/*
 * Routes a view click to one of three MainActivity handlers, passing the activity and JSON
 * captured at construction together with the clicked view.
 */
package com.priletro.app;

import android.view.View;

import org.json.JSONObject;

public final class MainActivityClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final JSONObject json;

    public MainActivityClickListener(int i, MainActivity mainActivity, JSONObject json) {
        this.mode = i;
        this.activity = mainActivity;
        this.json = json;
    }

    @Override
    public final void onClick(View view) {
        // Modes 0 and 1 are explicit; any other value, such as 2 or -1, reaches
        // onVideoCallClick.
        switch (this.mode) {
            case 0:
                MainActivity.invokeRenderConversationsClick140(this.activity, this.json, view);
                break;
            case 1:
                MainActivity.accessSentRequests337(this.activity, this.json, view);
                break;
            default:
                MainActivity.onVideoCallClick(this.activity, this.json, view);
                break;
        }
    }
}
