/*
 * Stand-in for WebRTC's VideoSink (the native library cannot load on the JVM): draws and transmits
 * nothing of WebRTC's media, so no frames are ever delivered to a sink.
 */
package org.webrtc;

public interface VideoSink {}
