/*
 * Stand-in for WebRTC's DefaultVideoDecoderFactory (the native library cannot load on the JVM):
 * draws and transmits nothing of WebRTC's media and decodes nothing.
 */
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context sharedContext) {}
}
