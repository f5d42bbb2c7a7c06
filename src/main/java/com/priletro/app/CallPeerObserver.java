/*
 * Watches one peer connection for a call state and hands each event to NativeCalls, mostly after
 * posting it to calls.ui. Gathered ICE candidates go out through tellProbe for probe states or
 * through signal for calls. Remote data channels go to watch and remote video tracks go to track.
 * ICE state changes drive status and recovery: a probe only drops its ready flag when the
 * connection is lost. A normal call is marked connected, shows a reconnecting status, or restarts,
 * while a relaying call ignores ICE.
 */
package com.priletro.app;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.VideoTrack;

class CallPeerObserver implements PeerConnection.Observer {
    final NativeCalls calls;
    final NativeCalls.State callState;

    public CallPeerObserver(NativeCalls calls, NativeCalls.State callState) {
        this.calls = calls; this.callState = callState;
    }
    @Override public void onDataChannel(DataChannel channel) {
        calls.diag("remote data channel received probe=" + callState.isProbe);
        calls.ui.post(() -> runDataChannel(callState, channel));
    }

    void runDataChannel(NativeCalls.State callState, DataChannel channel) {
        calls.watch(callState, channel);
    }

    @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
        // Unlike most callbacks, this calls track directly on the callback thread; only video
        // tracks are passed on.
        if (receiver.track() instanceof VideoTrack) calls.track(callState, (VideoTrack) receiver.track());
    }
    @Override public void onAddStream(MediaStream stream) {
        // Only the first video track of a stream is used.
        if (!stream.videoTracks.isEmpty()) calls.track(callState, stream.videoTracks.get(0));
    }
    @Override public void onSignalingChange(PeerConnection.SignalingState state) {
        if (callState.isProbe) calls.diag("signaling=" + state);
    }
    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        if (callState.isProbe) calls.diag("ICE connection=" + state);
        calls.ui.post(() -> runIceStateChange(callState, state));
    }

    void runIceStateChange(NativeCalls.State callState, PeerConnection.IceConnectionState state) {
        if (callState.ended) return;
        if (callState.isProbe) {
            // For a probe, connected states change nothing here; only failure, disconnection or
            // closing clears ready and refreshes the video button.
            if (state == PeerConnection.IceConnectionState.FAILED || state == PeerConnection.IceConnectionState.DISCONNECTED
                    || state == PeerConnection.IceConnectionState.CLOSED) {
                callState.ready = false;
                calls.updateVideoButton();
            }
            return;
        }
        // Once the call is relaying, ICE changes no longer affect its status or trigger restarts.
        if (callState.relaying) return;
        if (state == PeerConnection.IceConnectionState.CONNECTED || state == PeerConnection.IceConnectionState.COMPLETED) {
            calls.connected(callState, "Connected");
        } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
            if (callState.status != null) callState.status.setText("Reconnecting…");
            // Restart only if the connection is still down after a grace period.
            calls.ui.postDelayed(() -> runRestartIfDisconnected(callState), 7000);
        } else if (state == PeerConnection.IceConnectionState.FAILED) {
            // FAILED restarts at once, without the grace period.
            calls.restartConnection(callState);
        }
    }

    void runRestartIfDisconnected(NativeCalls.State callState) {
        if (calls.call != callState || callState.ended) return;
        PeerConnection pc = callState.pc;
        if (pc != null && pc.iceConnectionState() == PeerConnection.IceConnectionState.DISCONNECTED)
            calls.restartConnection(callState);
    }

    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        if (callState.isProbe) calls.diag("ICE gathering=" + state);
    }
    @Override public void onIceCandidate(IceCandidate candidate) { calls.ui.post(() -> runIceCandidate(callState, candidate)); }

    void runIceCandidate(NativeCalls.State callState, IceCandidate candidate) {
        if (callState.ended) return;
        // The keys follow the standard WebRTC candidate-init field names, so the other side can
        // rebuild the candidate.
        JSONObject data = MainActivity.obj("candidate", candidate.sdp, "sdpMid", candidate.sdpMid,
                "sdpMLineIndex", candidate.sdpMLineIndex);
        if (callState.isProbe) {
            calls.diag("local ICE candidate gathered");
            calls.tellProbe(callState, MainActivity.obj("type", "candidate", "candidate", data));
        } else {
            calls.signal(callState, MainActivity.obj("type", "candidate", "candidate", data));
        }
    }

    /**
     * Candidate removal, receiving changes, renegotiation and stream removal are deliberately
     * ignored.
     */
    @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
    @Override public void onIceConnectionReceivingChange(boolean receiving) {}
    @Override public void onRenegotiationNeeded() {}
    @Override public void onRemoveStream(MediaStream stream) {}
}
