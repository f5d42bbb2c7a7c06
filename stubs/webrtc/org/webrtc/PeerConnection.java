/*
 * Stand-in for WebRTC's PeerConnection (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media. It keeps session descriptions as SDP text built from its
 * own tracks and data channels (an answer mirrors the remote offer's sections), follows the
 * signalling states, and on its factory's signalling thread fires the callbacks the real one
 * fires: after a local description one host ICE candidate per ICE generation; after a remote
 * description its sending tracks; and once both descriptions are set and a remote candidate is
 * known, ICE CHECKING then CONNECTED, opening its data channels. An ICE restart (a new ufrag on
 * either side) checks again. close() ends with ICE CLOSED.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public static class IceServer {
        public final List<String> urls;
        public final String username, password;
        IceServer(List<String> urls, String username, String password) { this.urls = urls; this.username = username; this.password = password; }

        public static Builder builder(List<String> urls) { return new Builder(urls); }
        public static class Builder {
            private final List<String> urls;
            private String username = "", password = "";
            Builder(List<String> urls) { this.urls = urls; }
            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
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

    private static final AtomicInteger ports = new AtomicInteger(50000);

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private RTCConfiguration configuration;
    private final List<MediaStreamTrack> senders = new ArrayList<>();
    private final List<DataChannel> channels = new ArrayList<>();
    private final List<String> announced = new ArrayList<>();
    private final int port = ports.incrementAndGet();
    private volatile IceConnectionState ice = IceConnectionState.NEW;
    private SignalingState signaling = SignalingState.STABLE;
    private SessionDescription local, remote;
    /** ufrag of the last local description, the one its next offer or answer uses, the remote's, and the ones last gathered and checked. */
    private String ufrag, nextUfrag = random(), remoteUfrag, gathered, checked;
    private int remoteCandidates, version;
    private boolean closed;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration configuration, Observer observer) {
        this.factory = factory; this.configuration = configuration; this.observer = observer;
    }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (closed) throw new IllegalStateException("PeerConnection is closed.");
        senders.add(track);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel();
        run(() -> channels.add(channel));
        return channel;
    }

    public boolean setConfiguration(RTCConfiguration configuration) {
        if (closed) return false;
        this.configuration = configuration;
        return true;
    }

    public IceConnectionState iceConnectionState() { return ice; }

    public void createOffer(SdpObserver sdp, MediaConstraints constraints) {
        run(() -> {
            if (closed) { sdp.onCreateFailure("PeerConnection is closed."); return; }
            if (constraints != null && constraints.is("IceRestart")) nextUfrag = random();
            List<String> kinds = new ArrayList<>();
            for (MediaStreamTrack track : senders)
                if (!kinds.contains(track.kind()) && (track.kind().equals("audio") || factory.sendsVideo)) kinds.add(track.kind());
            if (!channels.isEmpty()) kinds.add("application");
            List<String> directions = new ArrayList<>();
            for (String kind : kinds) directions.add("sendrecv");
            sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(kinds, directions, "actpass")));
        });
    }

    public void createAnswer(SdpObserver sdp, MediaConstraints constraints) {
        run(() -> {
            if (closed || signaling != SignalingState.HAVE_REMOTE_OFFER) { sdp.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state."); return; }
            List<String> kinds = sections(remote.description), directions = new ArrayList<>();
            for (String kind : kinds) {
                boolean send = kind.equals("application") || sends(kind), receive = kind.equals("audio") || kind.equals("application") || factory.receivesVideo;
                directions.add(send && receive ? "sendrecv" : send ? "sendonly" : receive ? "recvonly" : "inactive");
            }
            sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(kinds, directions, "active")));
        });
    }

    public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
        run(() -> {
            SignalingState next = description.type == SessionDescription.Type.OFFER
                    ? (signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_LOCAL_OFFER ? SignalingState.HAVE_LOCAL_OFFER : null)
                    : (signaling == SignalingState.HAVE_REMOTE_OFFER ? SignalingState.STABLE : null);
            String given = attribute(description.description, "a=ice-ufrag:");
            if (closed || next == null || given == null) { sdp.onSetFailure("Failed to set local " + description.type.name().toLowerCase(Locale.ROOT) + " sdp: Called in wrong state: " + signaling); return; }
            local = description;
            ufrag = given;
            signal(next);
            sdp.onSetSuccess();
            if (!ufrag.equals(gathered)) {
                gathered = ufrag;
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + ufrag));
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            check();
        });
    }

    public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
        run(() -> {
            SignalingState next = description.type == SessionDescription.Type.OFFER
                    ? (signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_REMOTE_OFFER ? SignalingState.HAVE_REMOTE_OFFER : null)
                    : (signaling == SignalingState.HAVE_LOCAL_OFFER ? SignalingState.STABLE : null);
            String given = description.description == null ? null : attribute(description.description, "a=ice-ufrag:");
            if (closed || next == null || given == null || !description.description.startsWith("v=0")) {
                sdp.onSetFailure("Failed to set remote " + description.type.name().toLowerCase(Locale.ROOT) + " sdp: " + (given == null ? "Invalid SDP" : "Called in wrong state: " + signaling));
                return;
            }
            remote = description;
            if (!given.equals(remoteUfrag)) {
                // A remote ICE restart offer is answered with new credentials too.
                if (remoteUfrag != null && description.type == SessionDescription.Type.OFFER) nextUfrag = random();
                remoteUfrag = given;
                remoteCandidates = 0;
            }
            for (String line : description.description.split("\r\n")) if (line.startsWith("a=candidate:")) remoteCandidates++;
            signal(next);
            sdp.onSetSuccess();
            List<String> kinds = sections(description.description), directions = directions(description.description);
            for (int i = 0; i < kinds.size(); i++) {
                String kind = kinds.get(i);
                boolean sending = directions.get(i).equals("sendrecv") || directions.get(i).equals("sendonly");
                if (kind.equals("application") || !sending || announced.contains(kind) || kind.equals("video") && !factory.receivesVideo) continue;
                announced.add(kind);
                MediaStreamTrack track = kind.equals("video") ? new VideoTrack(factory.nextTrackId(kind)) : new AudioTrack(factory.nextTrackId(kind));
                observer.onAddTrack(new RtpReceiver(track), new MediaStream[0]);
            }
            check();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed || candidate == null || candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) return false;
        run(() -> {
            if (closed || remote == null) return;
            remoteCandidates++;
            check();
        });
        return true;
    }

    public void close() {
        run(() -> {
            if (closed) return;
            closed = true;
            for (DataChannel channel : channels) channel.move(DataChannel.State.CLOSED);
            signal(SignalingState.CLOSED);
            ice(IceConnectionState.CLOSED);
        });
    }

    public void dispose() {
        close();
        run(() -> { senders.clear(); channels.clear(); });
    }

    /** Connects once both descriptions of the current ICE generation are in place and a remote candidate is known. */
    private void check() {
        if (closed || local == null || remote == null || signaling != SignalingState.STABLE || !ufrag.equals(gathered)) return;
        String pair = ufrag + ":" + remoteUfrag;
        if (pair.equals(checked)) return;
        if (ice != IceConnectionState.CHECKING) ice(IceConnectionState.CHECKING);
        if (remoteCandidates == 0) return;
        checked = pair;
        ice(IceConnectionState.CONNECTED);
        boolean remoteChannel = sections(remote.description).contains("application");
        if (channels.isEmpty() && remoteChannel) {
            DataChannel channel = new DataChannel();
            channels.add(channel);
            observer.onDataChannel(channel);
        }
        for (DataChannel channel : channels) if (remoteChannel) channel.move(DataChannel.State.OPEN);
    }

    private boolean sends(String kind) {
        for (MediaStreamTrack track : senders) if (track.kind().equals(kind)) return !kind.equals("video") || factory.sendsVideo;
        return false;
    }

    private String write(List<String> kinds, List<String> directions, String setup) {
        String pwd = UUID.nameUUIDFromBytes(nextUfrag.getBytes()).toString().replace("-", "");
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + Math.abs((long) hashCode()) + " " + (++version) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < kinds.size(); i++) {
            String kind = kinds.get(i);
            sdp.append(kind.equals("application") ? "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n"
                    : kind.equals("video") ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" : "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
            sdp.append("c=IN IP4 0.0.0.0\r\na=mid:").append(i).append("\r\na=ice-ufrag:").append(nextUfrag).append("\r\na=ice-pwd:").append(pwd)
                    .append("\r\na=setup:").append(setup).append("\r\n");
            if (kind.equals("application")) sdp.append("a=sctp-port:5000\r\n");
            else sdp.append("a=").append(directions.get(i)).append("\r\na=rtpmap:").append(kind.equals("video") ? "96 VP8/90000" : "111 opus/48000/2").append("\r\n");
        }
        return sdp.toString();
    }

    private static List<String> sections(String sdp) {
        List<String> kinds = new ArrayList<>();
        for (String line : sdp.split("\r\n")) if (line.startsWith("m=")) kinds.add(line.substring(2, line.indexOf(' ')));
        return kinds;
    }

    private static List<String> directions(String sdp) {
        List<String> directions = new ArrayList<>();
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) directions.add("sendrecv");
            else if (!directions.isEmpty() && (line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive") || line.equals("a=sendrecv")))
                directions.set(directions.size() - 1, line.substring(2));
        }
        return directions;
    }

    private static String attribute(String sdp, String prefix) {
        for (String line : sdp.split("\r\n")) if (line.startsWith(prefix)) return line.substring(prefix.length());
        return null;
    }

    private static String random() { return UUID.randomUUID().toString().substring(0, 8); }

    private void signal(SignalingState next) {
        if (signaling == next) return;
        signaling = next;
        observer.onSignalingChange(next);
    }

    private void ice(IceConnectionState next) {
        ice = next;
        observer.onIceConnectionChange(next);
    }

    private void run(Runnable step) {
        if (!factory.signaling.isShutdown()) factory.signaling.execute(step);
    }
}
