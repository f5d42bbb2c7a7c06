/*
 * Stand-in for WebRTC's SurfaceTextureHelper (the native library cannot load on the JVM): draws
 * and transmits nothing of WebRTC's media and makes no texture or thread.
 */
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) { return new SurfaceTextureHelper(); }

    public void dispose() {}
}
