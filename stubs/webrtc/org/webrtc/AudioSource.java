/*
 * Stand-in for WebRTC's AudioSource (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media and never opens the microphone.
 */
package org.webrtc;

public class AudioSource extends MediaSource {}
