/*
 * Turns the callbacks of one WebRTC SDP create or set operation into work on the calls.ui thread
 * for a single call state. A successful create hands the description to created and a successful
 * set runs set; both are skipped once the call has ended. Every failure is logged through diag,
 * tagged with the probe flag, and fails the call with "Call setup failed.".
 */
package com.priletro.app;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

class CallSdpObserver implements SdpObserver {
    final NativeCalls calls;
    final NativeCalls.State callState;
    /**
     * created may be null and set may be null; a null callback makes that success a no-op.
     */
    final NativeCalls.SDPDone created;
    final Runnable set;

    public CallSdpObserver(NativeCalls calls, NativeCalls.State callState, NativeCalls.SDPDone created, Runnable set) {
        this.calls = calls; this.callState = callState; this.created = created; this.set = set;
    }

    /**
     * Posting makes the handling run on the thread behind calls.ui rather than on the thread that
     * delivered the callback.
     */
    @Override public void onCreateSuccess(SessionDescription description) { calls.ui.post(() -> runCreateSuccess(callState, created, description)); }
    @Override public void onSetSuccess() { calls.ui.post(() -> runSetSuccess(callState, set)); }
    @Override public void onCreateFailure(String error) {
        // The log is written at once on the callback thread; only the failure handling is posted.
        calls.diag("SDP create failed probe=" + callState.isProbe + " error=" + error);
        calls.ui.post(() -> runCreateFailure(callState));
    }
    @Override public void onSetFailure(String error) {
        calls.diag("SDP set failed probe=" + callState.isProbe + " error=" + error);
        calls.ui.post(() -> runSetFailure(callState));
    }

    void runCreateSuccess(NativeCalls.State callState, NativeCalls.SDPDone created, SessionDescription description) {
        // ended is read when the posted task runs, so a result that lands after hang-up is
        // dropped.
        if (callState.ended || created == null) return;
        try {
            created.accept(description);
        } catch (Exception e) {
            calls.fail(callState, "Call setup failed.");
        }
    }

    static void runSetSuccess(NativeCalls.State callState, Runnable set) {
        if (callState.ended || set == null) return;
        set.run();
    }

    void runCreateFailure(NativeCalls.State callState) {
        // Unlike the success paths, failures do not check ended; fail always receives the state.
        calls.fail(callState, "Call setup failed.");
    }

    void runSetFailure(NativeCalls.State callState) {
        calls.fail(callState, "Call setup failed.");
    }
}
