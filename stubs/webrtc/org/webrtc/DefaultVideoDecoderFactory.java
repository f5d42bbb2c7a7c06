/*
 * Stand-in for WebRTC's DefaultVideoDecoderFactory (the native library cannot load on the JVM):
 * draws and transmits nothing of WebRTC's media and decodes nothing. A factory built with it may
 * receive video, so remote video tracks are announced.
 */
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context sharedContext) {}
}
