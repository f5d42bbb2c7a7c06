/*
 * Forwards every state change of a watched data channel to updateProbe on the calls.ui thread.
 * Buffered-amount changes and incoming messages are ignored.
 */
package com.priletro.app;

import org.webrtc.DataChannel;

class ProbeChannelObserver implements DataChannel.Observer {
    final NativeCalls calls;
    final NativeCalls.State callState;
    final DataChannel channel;

    public ProbeChannelObserver(NativeCalls calls, NativeCalls.State callState, DataChannel channel) {
        this.calls = calls; this.callState = callState; this.channel = channel;
    }

    @Override public void onBufferedAmountChange(long bytes) {}
    /**
     * The channel is passed along so updateProbe can read its current state.
     */
    @Override public void onStateChange() { calls.ui.post(() -> runUpdateProbe(callState, channel)); }
    @Override public void onMessage(DataChannel.Buffer buffer) {}

    void runUpdateProbe(NativeCalls.State callState, DataChannel channel) {
        calls.updateProbe(callState, channel);
    }
}
