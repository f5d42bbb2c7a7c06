/*
 * Stand-in for WebRTC's PeerConnection (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media. An offer lists one media section per kind of its tracks and
 * one for its data channels; an answer repeats the remote offer's sections. On its factory's
 * signalling thread it reports one host ICE candidate after the first local description, a remote
 * video track when the first remote description has a video section, and once both descriptions
 * are set and a remote candidate is known, ICE CONNECTED, opening its data channels (or the remote
 * side's one) when the remote description has a data section. Nothing is reported after
 * dispose().
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public enum IceConnectionState { NEW, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    /** Never reported by the stand-in. */
    public enum IceGatheringState {}
    /** Never reported by the stand-in. */
    public enum SignalingState {}

    public static class IceServer {
        public static Builder builder(List<String> urls) { return new Builder(); }
        public static class Builder {
            public Builder setUsername(String username) { return this; }
            public Builder setPassword(String password) { return this; }
            public IceServer createIceServer() { return new IceServer(); }
        }
    }

    public static class RTCConfiguration {
        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    }

    private static final String AUDIO = "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n", VIDEO = "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n",
            DATA = "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n";

    private final PeerConnectionFactory factory;
    private final Observer observer;
    /** The media sections of an offer, in the order their tracks and channels were added. */
    private final List<String> sections = new ArrayList<>();
    private final List<DataChannel> channels = new ArrayList<>();
    private volatile IceConnectionState ice = IceConnectionState.NEW;
    private SessionDescription local, remote;
    private boolean remoteCandidate, closed;

    PeerConnection(PeerConnectionFactory factory, Observer observer) { this.factory = factory; this.observer = observer; }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) { run(() -> section(track instanceof VideoTrack ? VIDEO : AUDIO)); }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel();
        run(() -> { channels.add(channel); section(DATA); });
        return channel;
    }

    public boolean setConfiguration(RTCConfiguration configuration) { return true; }

    public IceConnectionState iceConnectionState() { return ice; }

    public void createOffer(SdpObserver sdp, MediaConstraints constraints) {
        run(() -> sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, String.join("", sections))));
    }

    public void createAnswer(SdpObserver sdp, MediaConstraints constraints) {
        run(() -> {
            StringBuilder answer = new StringBuilder();
            for (String line : remote.description.split("\r\n")) if (line.startsWith("m=")) answer.append(line).append("\r\n");
            sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answer.toString()));
        });
    }

    public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
        run(() -> {
            boolean first = local == null;
            local = description;
            sdp.onSetSuccess();
            if (first) observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"));
            check();
        });
    }

    public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
        run(() -> {
            boolean first = remote == null;
            remote = description;
            sdp.onSetSuccess();
            // The remote side's video reaches the app as a track that it can show.
            if (first && description.description.contains(VIDEO)) observer.onAddTrack(new RtpReceiver(new VideoTrack()), new MediaStream[0]);
            check();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        run(() -> {
            remoteCandidate = true;
            check();
        });
        return true;
    }

    public void dispose() { run(() -> closed = true); }

    /** Connects once both descriptions are in place and a remote candidate is known. */
    private void check() {
        if (local == null || remote == null || !remoteCandidate || ice == IceConnectionState.CONNECTED) return;
        ice = IceConnectionState.CONNECTED;
        observer.onIceConnectionChange(ice);
        if (!remote.description.contains("m=application")) return;
        if (channels.isEmpty()) {
            DataChannel channel = new DataChannel();
            channels.add(channel);
            observer.onDataChannel(channel);
        }
        for (DataChannel channel : channels) channel.open();
    }

    private void section(String line) { if (!sections.contains(line)) sections.add(line); }

    private void run(Runnable step) {
        if (!factory.signaling.isShutdown()) factory.signaling.execute(() -> { if (!closed) step.run(); });
    }
}
