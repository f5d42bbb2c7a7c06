/*
 * Dialog listener that forwards the clicked index, a captured long and string, the DialogInterface
 * and the activity to one of four MainActivity handlers picked by mode.
 */
package com.priletro.app;

import android.content.DialogInterface;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final long time;
    public final String text;

    /**
     * Fixes mode at 0, so this form always routes to invokeSafetyChoice357.
     */
    public ActionClickListener(MainActivity mainActivity, long j, String str) {
        this.mode = 0;
        this.activity = mainActivity;
        this.text = str;
        this.time = j;
    }

    /**
     * Mode 0 here matches the three-argument form, and any value above 2 or below 0 routes to
     * onOpenChatChoice.
     */
    public ActionClickListener(int i, long j, MainActivity mainActivity, String str) {
        this.mode = i;
        this.activity = mainActivity;
        this.time = j;
        this.text = str;
    }

    /**
     * The index i is what DialogInterface.OnClickListener reports: a negative BUTTON_ constant for
     * buttons, or the item position for list dialogs. It is passed on untouched.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                String str = this.text;
                MainActivity.invokeSafetyChoice357(i, this.time, dialogInterface, this.activity, str);
                break;
            case 1:
                long j = this.time;
                String str2 = this.text;
                MainActivity.invokeDownloadChatAttachmentChoice178(i, j, dialogInterface, this.activity, str2);
                break;
            case 2:
                long j2 = this.time;
                String str3 = this.text;
                MainActivity.invokeConversationOptionsChoice211(i, j2, dialogInterface, this.activity, str3);
                break;
            default:
                long j3 = this.time;
                String str4 = this.text;
                MainActivity.onOpenChatChoice(i, j3, dialogInterface, this.activity, str4);
                break;
        }
    }
}
