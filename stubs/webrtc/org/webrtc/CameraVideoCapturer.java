/*
 * Stand-in for WebRTC's CameraVideoCapturer (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media and opens no camera; it reports starting and stopping to
 * the observer it was initialised with.
 */
package org.webrtc;

import android.content.Context;

public class CameraVideoCapturer {
    public interface CameraEventsHandler {}

    final String deviceName;
    private CapturerObserver observer;
    boolean capturing, disposed;

    CameraVideoCapturer(String deviceName) { this.deviceName = deviceName; }

    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { this.observer = observer; }

    public void startCapture(int width, int height, int framerate) {
        if (observer == null || disposed) throw new IllegalStateException("Capturer not initialized");
        capturing = true;
        observer.onCapturerStarted(true);
    }

    public void stopCapture() throws InterruptedException {
        if (!capturing) return;
        capturing = false;
        observer.onCapturerStopped();
    }

    public void dispose() { disposed = true; }
}
