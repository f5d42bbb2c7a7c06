/*
 * Stand-in for WebRTC's AudioTrack (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media; a connection offers an audio section for it.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {}
