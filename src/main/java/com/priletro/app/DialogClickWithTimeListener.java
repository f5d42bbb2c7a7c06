/*
 * Handles a dialog button press for MainActivity, forwarding the stored time, two mode-dependent
 * objects, the dialog and the pressed button index. Mode 0 reads the objects as a String and a
 * JSONObject for chat attachment confirmation; any other mode reads them as two EditText fields
 * for confirming a report.
 */
package com.priletro.app;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

public final class DialogClickWithTimeListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    /**
     * Fixed at construction, so the handler gets this captured value rather than the time of the
     * click.
     */
    public final long time;
    public final Object first;
    public final Object second;

    public DialogClickWithTimeListener(MainActivity mainActivity, long time, Object first, Object second, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.time = time;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                MainActivity.accessSendChatAttachment174(this.activity, this.time, (String) this.first, (JSONObject) this.second, dialogInterface, which);
                return;
            default:
                MainActivity.onReportConfirm(this.activity, this.time, (EditText) this.first, (EditText) this.second, dialogInterface, which);
                return;
        }
    }
}
