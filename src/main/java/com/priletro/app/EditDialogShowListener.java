/*
 * OnShowListener that waits until an AlertDialog appears, then forwards the dialog, a captured
 * EditText, a second captured object and the firing DialogInterface to one of two MainActivity
 * methods. The constructor chosen fixes both the mode and the runtime type of payload, and onShow
 * relies on both when casting.
 */
package com.priletro.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

public final class EditDialogShowListener implements DialogInterface.OnShowListener {
    public final int mode;
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText editText;
    /**
     * Holds a JSONObject when mode is 0 and a second EditText when mode is 1. Only the
     * constructors set this pairing, so the casts in onShow always match.
     */
    public final Object payload;

    public EditDialogShowListener(MainActivity mainActivity, AlertDialog alertDialog, JSONObject json, EditText editText) {
        this.mode = 0;
        this.activity = mainActivity;
        this.dialog = alertDialog;
        this.payload = json;
        this.editText = editText;
    }

    public EditDialogShowListener(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, EditText editText2) {
        this.mode = 1;
        this.activity = mainActivity;
        this.dialog = alertDialog;
        this.editText = editText;
        this.payload = editText2;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0:
                JSONObject json = (JSONObject) this.payload;
                EditText editText = this.editText;
                MainActivity.invokeMessageOptionsDialog222(this.activity, this.dialog, json, editText, dialogInterface);
                break;
            default:
                EditText editText2 = (EditText) this.payload;
                MainActivity.accessDeleteOwnAccount252(this.activity, this.dialog, this.editText, editText2, dialogInterface);
                break;
        }
    }
}
