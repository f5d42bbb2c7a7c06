/*
 * Stand-in for WebRTC's SessionDescription (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media; a description is kept as its SDP text.
 */
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final String description;

    public SessionDescription(Type type, String description) { this.description = description; }
}
