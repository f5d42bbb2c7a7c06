/*
 * Stand-in for WebRTC's DefaultVideoEncoderFactory (the native library cannot load on the JVM):
 * draws and transmits nothing of WebRTC's media and encodes nothing.
 */
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
