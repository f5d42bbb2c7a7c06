/*
 * Binds a NativeCalls instance and one call State into a Runnable, then dispatches on kind to one
 * of eighteen static call-handling steps. Most steps live on NativeCalls, while kind 16 goes to
 * PriletroConnectionService and anything beyond it is Telecom's reject, which declines. Both references
 * are fixed at construction, so a delayed step works on the State captured when it was scheduled,
 * not on one looked up at run time.
 */
package com.priletro.app;

public final class NativeCallsRunnable implements Runnable {
    /**
     * The per-call state is passed unchanged to every target; this class never reads or changes
     * it.
     */
    public final NativeCalls.State state;

    public final NativeCalls calls;

    public final int kind;

    public NativeCallsRunnable(NativeCalls calls, NativeCalls.State state, int kind) {
        this.kind = kind;
        this.calls = calls;
        this.state = state;
    }

    @Override public void run() {
        // Values 0 to 16 each map to one method, and 17 and every other value, including
        // negatives, fall through to the Telecom reject.
        switch (kind) {
            case 0:
                NativeCalls.endPolledCall(calls, state);
                break;
            case 1:
                NativeCalls.probeTimeout(calls, state);
                break;
            case 2:
                NativeCalls.toggleMuteFromControl(calls, state);
                break;
            case 3:
                NativeCalls.declineIncoming(calls, state);
                break;
            case 4:
                NativeCalls.acceptIncomingCall(calls, state);
                break;
            case 5:
                NativeCalls.endIncomingCall(calls, state);
                break;
            case 6:
                NativeCalls.createAnswerOffer(calls, state);
                break;
            case 7:
                NativeCalls.flushQueuedCandidates(calls, state);
                break;
            case 8:
                NativeCalls.answerCall(calls, state);
                break;
            case 9:
                NativeCalls.scheduleFallback(calls, state);
                break;
            case 10:
                NativeCalls.relayAfterRestart(calls, state);
                break;
            case 11:
                NativeCalls.relayFallback(calls, state);
                break;
            case 12:
                NativeCalls.failPrepareTimeout(calls, state);
                break;
            case 13:
                NativeCalls.answerRemoteOffer(calls, state);
                break;
            case 14:
                NativeCalls.reconnectTimeout(calls, state);
                break;
            case 15:
                NativeCalls.retryAnswer(calls, state);
                break;
            case 16:
                PriletroConnectionService.applyRouteIfCurrent(calls, state);
                break;
            default:
                // Telecom's onReject: decline the call if it is still the current one.
                NativeCalls.declineIncoming(calls, state);
                break;
        }
    }
}
