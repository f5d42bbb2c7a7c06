/*
 * Runs a MainActivity step when a dialog first appears, passing the activity, the dialog, its text
 * input and the shown DialogInterface. Mode 0 goes to handleForgot; every other mode goes to
 * handleConnectionDialog.
 */
package com.priletro.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int mode;
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText input;

    public DialogShowListener(int mode, AlertDialog dialog, EditText input, MainActivity activity) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
        this.input = input;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The stored AlertDialog is passed alongside dialogInterface, so the handler gets it with
        // its AlertDialog type rather than only the DialogInterface view of it.
        switch (mode) {
            case 0:
                MainActivity.handleForgot(activity, dialog, input, dialogInterface);
                break;
            default:
                MainActivity.handleConnectionDialog(activity, dialog, input, dialogInterface);
                break;
        }
    }
}
