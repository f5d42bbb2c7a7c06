/*
 * Runs one swipe on a worker thread: hands the card, the swipe tag, the revision it was started
 * in and the card's motion to MainActivity, which posts the swipe and reports back on the UI
 * thread.
 */
package com.priletro.app;

import org.json.JSONObject;

public final class SwipeTask implements Runnable {
    public final MainActivity activity;
    public final JSONObject card;
    public final String tag;
    public final int revision;
    public final SwipeMotion motion;

    public SwipeTask(MainActivity mainActivity, JSONObject card, String tag, int revision, SwipeMotion motion) {
        this.activity = mainActivity;
        this.card = card;
        this.tag = tag;
        this.revision = revision;
        this.motion = motion;
    }

    @Override
    public final void run() {
        MainActivity.accessSwipe110(this.activity, this.revision, this.motion, this.card, this.tag);
    }
}
