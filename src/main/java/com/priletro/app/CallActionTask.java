/*
 * Runnable that wraps a NativeCalls instance and a string for one of five call-related steps,
 * chosen by mode: a notification action, the ICE refresh, and Telecom's answer and disconnect.
 */
package com.priletro.app;

public final class CallActionTask implements Runnable {
    public final int mode;
    public final NativeCalls calls;
    public final String text;

    public CallActionTask(int i, NativeCalls nativeCalls, String str) {
        this.mode = i;
        this.calls = nativeCalls;
        this.text = str;
    }

    @Override
    public final void run() {
        // Modes 0 to 3 are explicit, while mode 4 and any other value take the default branch, so
        // an out-of-range mode still runs the disconnect.
        switch (this.mode) {
            case 0:
                CallAction.dispatchOngoingAction(this.calls, this.text);
                break;
            case 1:
                NativeCalls.clearIceRefresh(this.calls, this.text);
                break;
            case 2:
                NativeCalls.fetchIceConfig(this.calls, this.text);
                break;
            case 3:
                // Telecom's onAnswer for the call with this key.
                this.calls.acceptIncoming(this.text);
                break;
            default:
                // Telecom's onDisconnect: ends whichever current call carries this key.
                NativeCalls.State current = this.calls.call;
                if (current != null && this.text.equals(current.key)) this.calls.end(true);
                break;
        }
    }
}
