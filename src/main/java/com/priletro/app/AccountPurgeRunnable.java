/*
 * Defers one of two account purge steps on MainActivity, each given a user id, the SharedPreferences
 * and a flag. Mode 0 runs finishAccountPurge and any other mode runs completeAccountPurge. All
 * four values are fixed at construction and passed unchanged.
 */
package com.priletro.app;

import android.content.SharedPreferences;

public final class AccountPurgeRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final long user;
    public final SharedPreferences preferences;
    public final boolean replaceScreen;

    public AccountPurgeRunnable(MainActivity mainActivity, long user, SharedPreferences sharedPreferences, boolean replaceScreen, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.user = user;
        this.preferences = sharedPreferences;
        this.replaceScreen = replaceScreen;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.finishAccountPurge(this.activity, this.user, this.preferences, this.replaceScreen);
                return;
            default:
                MainActivity.completeAccountPurge(this.activity, this.user, this.preferences, this.replaceScreen);
                return;
        }
    }
}
