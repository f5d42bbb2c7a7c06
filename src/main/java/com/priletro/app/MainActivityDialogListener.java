/*
 * Dialog button handler for actions keyed by a long; kind picks the MainActivity method that
 * receives the activity, the key, the dialog and the index of the pressed button.
 */
package com.priletro.app;

import android.content.DialogInterface;

public final class MainActivityDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public final int kind;

    public final long key;

    public MainActivityDialogListener(MainActivity activity, long key, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.key = key;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        // Kinds 0 to 3 each map to one method, and kind 4 and every unmatched value fall to
        // onConversationOption.
        switch (kind) {
            case 0:
                MainActivity.onDeleteConversation(activity, key, dialog, which);
                break;
            case 1:
                MainActivity.handlePhotoDelete(activity, key, dialog, which);
                break;
            case 2:
                MainActivity.invokeSafetyChoice349(activity, key, dialog, which);
                break;
            case 3:
                MainActivity.handleSafety(activity, key, dialog, which);
                break;
            default:
                MainActivity.onBlockConfirm(activity, key, dialog, which);
                break;
        }
    }
}
