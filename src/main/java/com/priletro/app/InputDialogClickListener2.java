/*
 * Forwards a click to MainActivity.handleSafetyDialog with the two input fields, the owning dialog
 * and a long key, all captured when the listener is created.
 */
package com.priletro.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class InputDialogClickListener2 implements View.OnClickListener {
    public final EditText valueField;

    public final EditText nameField;

    public final MainActivity activity;

    public final AlertDialog dialog;

    public final long key;

    /**
     * The parameter order differs from the call order: key comes first here but second in the
     * handler call, and the dialog moves after the fields.
     */
    public InputDialogClickListener2(long key, AlertDialog parent, final EditText nameField, final EditText valueField, final MainActivity context) {
        this.activity = context;
        this.key = key;
        this.nameField = nameField;
        this.valueField = valueField;
        this.dialog = parent;
    }

    @Override public void onClick(View v) {
        MainActivity.handleSafetyDialog(this.activity, this.key, this.nameField, this.valueField, this.dialog, v);
    }
}
