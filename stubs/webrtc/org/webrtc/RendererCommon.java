/*
 * Stand-in for WebRTC's RendererCommon (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media; only the renderer-events type of SurfaceViewRenderer.init.
 */
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {}
}
