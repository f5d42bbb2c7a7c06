/*
 * Runnable that wraps a NativeCalls instance and a string for one of five call-related static
 * methods, spread across three classes and chosen by mode.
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
        // an out-of-range mode still runs disconnectCall.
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
                PriletroConnectionService$1.answerCall(this.calls, this.text);
                break;
            default:
                PriletroConnectionService$1.disconnectCall(this.calls, this.text);
                break;
        }
    }
}
