/*
 * Defers handing a WebRTC SessionDescription to NativeCalls together with the call State. Mode 0
 * sends it as an offer and any other mode as an answer; mode alone decides the role.
 */
package com.priletro.app;

import org.webrtc.SessionDescription;

public final class SessionDescriptionRunnable implements Runnable {
    public final int mode;
    public final NativeCalls calls;
    public final NativeCalls.State state;
    public final SessionDescription description;

    public SessionDescriptionRunnable(NativeCalls nativeCalls, NativeCalls.State state, SessionDescription sessionDescription, int mode) {
        this.mode = mode;
        this.calls = nativeCalls;
        this.state = state;
        this.description = sessionDescription;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                NativeCalls.sendOffer(this.calls, this.state, this.description);
                return;
            default:
                NativeCalls.sendAnswer(this.calls, this.state, this.description);
                return;
        }
    }
}
