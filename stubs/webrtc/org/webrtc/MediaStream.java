/*
 * Stand-in for WebRTC's MediaStream (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media. The stand-in PeerConnection uses unified-plan track events
 * only, so it never hands out a stream.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<VideoTrack> videoTracks = new ArrayList<>();
}
