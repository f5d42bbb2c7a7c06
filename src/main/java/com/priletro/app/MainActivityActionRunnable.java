/*
 * Defers a no-argument MainActivity action chosen by an integer mode. The actions cover call
 * history, active sessions, verification, the video call mini bar and call banner, boot and
 * sign-in polling, card drawing, chat opening, filters and settings. Only the activity is
 * captured, so each action works on the state the activity holds when run executes, not when the
 * runnable was built.
 */
package com.priletro.app;

public final class MainActivityActionRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainActivityActionRunnable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Twenty actions share this switch, and the mode number is the only link between a caller
        // and its action, so renumbering changes what every raw-number constructor call does.
        switch (this.mode) {
            case 0:
                MainActivity.accessCallHistory332(this.activity);
                return;
            case 1:
                MainActivity.invokeShowActiveSessionsAction256(this.activity);
                return;
            case 2:
                MainActivity.verificationDone(this.activity);
                return;
            case 3:
                MainActivity.restoreMiniCall(this.activity);
                return;
            case 4:
                MainActivity.endMiniCall(this.activity);
                return;
            case 5:
                MainActivity.invokeFinishBootAction63(this.activity);
                return;
            case 6:
                MainActivity.invokePollGoogleAction42(this.activity);
                return;
            case 7:
                MainActivity.invokeInitAction0(this.activity);
                return;
            case 8:
                MainActivity.invokeDrawCardAction96(this.activity);
                return;
            case 9:
                MainActivity.invokeDrawCardAction97(this.activity);
                return;
            case 10:
                MainActivity.accessOpenChat164(this.activity);
                return;
            case 11:
                MainActivity.accessOpenChat166(this.activity);
                return;
            case 12:
                MainActivity.accessOpenChat167(this.activity);
                return;
            case 13:
                MainActivity.sendMessageAction(this.activity);
                return;
            case 14:
                MainActivity.restoreCall(this.activity);
                return;
            case 15:
                MainActivity.endCall(this.activity);
                return;
            case 16:
                MainActivity.openFilters(this.activity);
                return;
            case 17:
                MainActivity.accessSettings263(this.activity);
                return;
            case 18:
                MainActivity.toggleDiscoverability(this.activity);
                return;
            // Mode 19 and any value outside 0 to 18 run openAppPreferences.
            default:
                MainActivity.openAppPreferences(this.activity);
                return;
        }
    }
}
