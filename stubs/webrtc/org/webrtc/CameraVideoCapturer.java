/*
 * Stand-in for WebRTC's CameraVideoCapturer (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media and opens no camera.
 */
package org.webrtc;

import android.content.Context;

public class CameraVideoCapturer {
    public interface CameraEventsHandler {}

    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {}
    public void startCapture(int width, int height, int framerate) {}
    public void stopCapture() throws InterruptedException {}
    public void dispose() {}
}
