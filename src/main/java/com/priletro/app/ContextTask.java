/*
 * Runnable that later passes a Context and a string to one of four static methods, two in
 * CallAlerts and two in PushService, chosen by mode.
 */
package com.priletro.app;

import android.content.Context;

public final class ContextTask implements Runnable {
    public final int mode;
    public final Context context;
    public final String text;

    public ContextTask(int i, Context context, String str) {
        this.mode = i;
        this.context = context;
        this.text = str;
    }

    @Override
    public final void run() {
        // Mode 3 and any value outside 0 to 2 call PushService.registerDevice.
        switch (this.mode) {
            case 0:
                CallAlerts.showIncomingCall(this.context, this.text);
                break;
            case 1:
                CallAlerts.showMissedCall(this.context, this.text);
                break;
            case 2:
                PushService.unregisterDevice(this.context, this.text);
                break;
            default:
                PushService.registerDevice(this.context, this.text);
                break;
        }
    }
}
