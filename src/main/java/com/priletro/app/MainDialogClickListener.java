/*
 * Dialog click listener that passes the activity, the DialogInterface and the clicked index to one
 * of three MainActivity handlers selected by mode.
 */
package com.priletro.app;

import android.content.DialogInterface;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    /**
     * Modes 0 and 1 are explicit, and every other value, including negatives, reaches
     * confirmSignOut.
     */
    public MainDialogClickListener(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                MainActivity.invokeOfflineSettingsChoice33(this.activity, dialogInterface, i);
                break;
            case 1:
                MainActivity.handleVerificationDialog(this.activity, dialogInterface, i);
                break;
            default:
                MainActivity.confirmSignOut(this.activity, dialogInterface, i);
                break;
        }
    }
}
