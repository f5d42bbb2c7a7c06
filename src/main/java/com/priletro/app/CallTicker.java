/*
 * Ticks once per second on calls.ui for a connected call and shows the elapsed mm:ss. While
 * minimized it also refreshes the video mini view or the ongoing-call banner. It starts a
 * heartbeat request on the API work executor every ten seconds. It stops rescheduling once the
 * call ends or a newer call replaces it.
 */
package com.priletro.app;

import android.os.SystemClock;

import java.util.Locale;

class CallTicker implements Runnable {
    final NativeCalls calls;
    final NativeCalls.State callState;

    public CallTicker(NativeCalls calls, NativeCalls.State callState) {
        this.calls = calls; this.callState = callState;
    }

    @Override public void run() {
        if (calls.call != callState || callState.ended) return;
        // For example, 125 s shows "02:05"; minutes are not capped, so 3725 s shows "62:05".
        long seconds = (SystemClock.elapsedRealtime() - callState.connectedAt) / 1000L;
        if (callState.status != null) callState.status.setText(String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60));
        if (callState.minimized) {
            if (callState.video && callState.miniHost != null) calls.activity.updateVideoCallMini(callState);
            else calls.activity.updateOngoingCallBanner(callState);
        }
        // Heartbeat every ten seconds, one request at a time.
        if (seconds > 0 && seconds % 10 == 0 && !callState.heartbeatBusy) {
            callState.heartbeatBusy = true;
            calls.activity.api.work.execute(() -> runHeartbeat(callState));
        }
        calls.ui.postDelayed(this, 1000);
    }

    void runHeartbeat(NativeCalls.State callState) {
        try {
            calls.activity.api.request("/calls/" + callState.key + "/heartbeat", "POST", MainActivity.obj());
        } catch (NativeApi.Failure e) {
            int status = e.status;
            // Only 403, 404 and 409 end the call; any other failure is ignored and retried at the
            // next mark.
            if (status == 403 || status == 404 || status == 409) calls.ui.post(() -> runFailCallEnded(callState));
        } catch (Exception ignored) {
        } finally {
            // The flag is reset on the work thread even after a failure, so later heartbeats can
            // still run.
            callState.heartbeatBusy = false;
        }
    }

    void runFailCallEnded(NativeCalls.State callState) {
        calls.fail(callState, "Call ended");
    }
}
