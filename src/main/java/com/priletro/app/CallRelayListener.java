/*
 * Listens to the audio relay of one call state. When the relay is ready the call counts as
 * connected through it, and ICE changes no longer matter; when it fails or closes, the call fails
 * with the relay's message. Both callbacks already arrive on the main thread.
 */
package com.priletro.app;

class CallRelayListener implements NativeAudioRelay.Listener {
    final NativeCalls calls;
    final NativeCalls.State callState;

    public CallRelayListener(NativeCalls calls, NativeCalls.State callState) {
        this.calls = calls; this.callState = callState;
    }

    @Override public void ready() {
        if (calls.call != callState || callState.ended) return;
        callState.relaying = true;
        calls.connected(callState, "Connected (audio relay)");
    }

    @Override public void failed(String message) { calls.fail(callState, message); }
}
