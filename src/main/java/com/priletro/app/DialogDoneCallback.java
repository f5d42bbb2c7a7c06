/*
 * Implements MainActivity.Done so that a JSON result, together with the captured activity and
 * AlertDialog, is delivered to one of three MainActivity handlers chosen by mode.
 */
package com.priletro.app;

import android.app.AlertDialog;

import org.json.JSONObject;

public final class DialogDoneCallback implements MainActivity.Done {
    public final int mode;
    public final MainActivity activity;
    public final AlertDialog dialog;

    /**
     * Mode is the last argument; 0 and 1 are explicit, and any other value reaches
     * handleForgotReset.
     */
    public DialogDoneCallback(MainActivity mainActivity, AlertDialog alertDialog, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.dialog = alertDialog;
    }

    @Override
    public final void accept(JSONObject jSONObject) {
        switch (this.mode) {
            case 0:
                MainActivity.onMessagePatched(this.activity, this.dialog, jSONObject);
                break;
            case 1:
                MainActivity.invokeSafetyResult354(this.activity, this.dialog, jSONObject);
                break;
            default:
                MainActivity.handleForgotReset(this.activity, this.dialog, jSONObject);
                break;
        }
    }
}
