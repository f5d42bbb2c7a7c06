/*
 * Answers a dialog choice using an owner and a Serializable extra whose types depend on mode. Mode
 * 0 expects SharedPreferences and a version string for AppUpdater.ignoreVersion; any other mode
 * expects a MainActivity and a String array of language choices.
 */
package com.priletro.app;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.Serializable;

public final class PreferencesClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object owner;
    public final Serializable extra;

    public PreferencesClickListener(Object owner, Serializable serializable, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.extra = serializable;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                AppUpdater.ignoreVersion((SharedPreferences) this.owner, (String) this.extra, dialogInterface, which);
                return;
            default:
                MainActivity.handleLanguageChoice((MainActivity) this.owner, (String[]) this.extra, dialogInterface, which);
                return;
        }
    }
}
