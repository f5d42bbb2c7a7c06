/*
 * Stand-in for WebRTC's VideoTrack (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media, so a sink attached to it gets no frames; a connection
 * offers a video section for it.
 */
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    public void addSink(VideoSink sink) {}
}
