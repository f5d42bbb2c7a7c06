/*
 * Stand-in for WebRTC's SurfaceViewRenderer (the native library cannot load on the JVM): a plain
 * SurfaceView that draws and transmits nothing of WebRTC's media; it tracks init, mirror and
 * release.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    boolean initialized, mirror;

    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        if (initialized) throw new IllegalStateException("Already initialized");
        initialized = true;
    }

    public void setMirror(boolean mirror) { this.mirror = mirror; }

    public void release() { initialized = false; }
}
