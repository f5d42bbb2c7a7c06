/*
 * Stand-in for WebRTC's SurfaceViewRenderer (the native library cannot load on the JVM): a plain
 * SurfaceView that draws and transmits nothing of WebRTC's media.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {}
    public void setMirror(boolean mirror) {}
    public void release() {}
}
