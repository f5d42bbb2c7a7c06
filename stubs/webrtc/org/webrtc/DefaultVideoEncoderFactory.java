/*
 * Stand-in for WebRTC's DefaultVideoEncoderFactory (the native library cannot load on the JVM):
 * draws and transmits nothing of WebRTC's media and encodes nothing. A factory built with it may
 * send video, so its offers and answers carry a sending video section.
 */
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
