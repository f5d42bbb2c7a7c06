/*
 * Stand-in for WebRTC's MediaStream (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media. The stand-in PeerConnection announces no remote stream, so
 * it never hands out a stream.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<VideoTrack> videoTracks = new ArrayList<>();
}
