/*
 * Runs when an AlertDialog is shown and forwards the dialog, the captured long, both EditText
 * fields and the firing DialogInterface to MainActivity.handleSafetyReport.
 */
package com.priletro.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final long time;
    public final EditText titleEdit;
    public final EditText messageEdit;

    /**
     * The parameter order differs from the field order: the first EditText becomes titleEdit and
     * the second becomes messageEdit.
     */
    public DialogShowListener2(long j, AlertDialog alertDialog, EditText editText, EditText editText2, MainActivity mainActivity) {
        this.activity = mainActivity;
        this.dialog = alertDialog;
        this.time = j;
        this.titleEdit = editText;
        this.messageEdit = editText2;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        EditText editText = this.titleEdit;
        EditText editText2 = this.messageEdit;
        MainActivity.handleSafetyReport(this.activity, this.dialog, this.time, editText, editText2, dialogInterface);
    }
}
