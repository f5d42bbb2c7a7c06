/*
 * Defers one of two account purge steps on MainActivity, each given a time, the SharedPreferences
 * and a flag. Mode 0 runs finishAccountPurge and any other mode runs completeAccountPurge. All
 * four values are fixed at construction and passed unchanged.
 */
package com.priletro.app;

import android.content.SharedPreferences;

public final class PreferencesUpdateRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final long time;
    public final SharedPreferences preferences;
    public final boolean flag;

    public PreferencesUpdateRunnable(MainActivity mainActivity, long time, SharedPreferences sharedPreferences, boolean flag, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.time = time;
        this.preferences = sharedPreferences;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.finishAccountPurge(this.activity, this.time, this.preferences, this.flag);
                return;
            default:
                MainActivity.completeAccountPurge(this.activity, this.time, this.preferences, this.flag);
                return;
        }
    }
}
