/*
 * Stand-in for WebRTC's AudioTrack (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media; it is a MediaStreamTrack of kind "audio".
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id, "audio"); }
}
