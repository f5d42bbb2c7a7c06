/*
 * Carries the arguments for one of two MainActivity follow-ups; kind is fixed by which constructor
 * was used rather than passed in.
 */
package com.priletro.app;

import android.app.AlertDialog;

public final class ErrorDialogRunnable implements Runnable {
    public final Object payload;

    public final MainActivity activity;

    public final int code;

    public final boolean flag;

    public final int kind;

    /**
     * Taking an AlertDialog fixes kind at 1, so run() reaches accessUploadPhoto316.
     */
    public ErrorDialogRunnable(MainActivity activity, AlertDialog payload, int code, boolean flag) {
        this.kind = 1;
        this.activity = activity;
        this.payload = payload;
        this.code = code;
        this.flag = flag;
    }

    /**
     * Taking an Exception fixes kind at 0, so run() reaches onChatSyncFailed; since each
     * constructor sets kind to match its payload type, the cast in run() always succeeds.
     */
    public ErrorDialogRunnable(MainActivity activity, int code, Exception payload, boolean flag) {
        this.kind = 0;
        this.activity = activity;
        this.code = code;
        this.payload = payload;
        this.flag = flag;
    }

    @Override public void run() {
        switch (kind) {
            case 0:
                MainActivity.onChatSyncFailed(activity, code, (Exception) payload, flag);
                break;
            default:
                MainActivity.accessUploadPhoto316(activity, (AlertDialog) payload, code, flag);
                break;
        }
    }
}
