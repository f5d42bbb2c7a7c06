/*
 * Runnable that performs one argument-free step on a captured NativeCalls instance, chosen by
 * kind: clearing polling, toggling the speaker, ending the call now, reporting an open failure, or
 * failing a call that could not move to the relay.
 */
package com.priletro.app;

public final class NativeCallsActionRunnable implements Runnable {
    public final NativeCalls calls;

    public final int kind;

    public NativeCallsActionRunnable(NativeCalls calls, int kind) {
        this.kind = kind;
        this.calls = calls;
    }

    @Override public void run() {
        // Kind 4 and every unmatched value go to failWithoutRelay.
        switch (kind) {
            case 0:
                NativeCalls.clearPolling(calls);
                break;
            case 1:
                NativeCalls.toggleSpeaker(calls);
                break;
            case 2:
                NativeCalls.endCallNow(calls);
                break;
            case 3:
                NativeCalls.reportOpenPendingFailure(calls);
                break;
            default:
                NativeCalls.failWithoutRelay(calls);
                break;
        }
    }
}
