/*
 * Stand-in for WebRTC's CapturerObserver (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media; the stand-in capturer reports nothing here.
 */
package org.webrtc;

public interface CapturerObserver {}
