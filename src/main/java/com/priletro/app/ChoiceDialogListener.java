/*
 * Handles a choice in a dialog by passing the activity, a long key, the captured data, the dialog
 * and the chosen index to one of two MainActivity methods.
 */
package com.priletro.app;

import android.content.DialogInterface;

public final class ChoiceDialogListener implements DialogInterface.OnClickListener {
    public final Object data;

    public final MainActivity activity;

    public final int kind;

    public final long key;

    public ChoiceDialogListener(MainActivity activity, long key, Object data, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.key = key;
        this.data = data;
    }

    /**
     * Kind 0 expects data to be a String[], and any other kind expects a Runnable; a mismatch
     * throws ClassCastException at click time.
     */
    @Override public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                MainActivity.invokeChatStartersChoice183(activity, key, (String[]) data, dialog, which);
                break;
            default:
                MainActivity.onConfirmUnmatch(activity, key, (Runnable) data, dialog, which);
                break;
        }
    }
}
