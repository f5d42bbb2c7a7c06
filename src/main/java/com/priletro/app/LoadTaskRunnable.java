/*
 * Runnable that bundles the arguments for one of two MainActivity loaders. The constructor taking
 * a MainActivity.Task leads to invokeLoadAction7, and the one ending in a JSONObject leads to
 * loadPage. Both share the int, the two layouts and the Done callback, and payload carries
 * whichever object differs.
 */
package com.priletro.app;

import android.widget.LinearLayout;

import org.json.JSONObject;

public final class LoadTaskRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final int count;
    public final LinearLayout layout;
    public final LinearLayout layout2;
    public final MainActivity.Done callback;
    /**
     * Holds a MainActivity.Task for mode 0 or a JSONObject for mode 1. Only the constructors set
     * it, so the casts in run always match the mode.
     */
    public final Object payload;

    public LoadTaskRunnable(MainActivity mainActivity, MainActivity.Task task, int i, LinearLayout linearLayout, LinearLayout linearLayout2, MainActivity.Done done) {
        this.mode = 0;
        this.activity = mainActivity;
        this.payload = task;
        this.count = i;
        this.layout = linearLayout;
        this.layout2 = linearLayout2;
        this.callback = done;
    }

    public LoadTaskRunnable(MainActivity mainActivity, int i, LinearLayout linearLayout, LinearLayout linearLayout2, MainActivity.Done done, JSONObject json) {
        this.mode = 1;
        this.activity = mainActivity;
        this.count = i;
        this.layout = linearLayout;
        this.layout2 = linearLayout2;
        this.callback = done;
        this.payload = json;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.Task task = (MainActivity.Task) this.payload;
                LinearLayout linearLayout = this.layout2;
                MainActivity.Done done = this.callback;
                // This class never calls the Task itself; it only forwards it.
                MainActivity.invokeLoadAction7(this.activity, task, this.count, this.layout, linearLayout, done);
                break;
            default:
                JSONObject json = (JSONObject) this.payload;
                MainActivity.loadPage(this.activity, this.count, this.layout, this.layout2, this.callback, json);
                break;
        }
    }
}
