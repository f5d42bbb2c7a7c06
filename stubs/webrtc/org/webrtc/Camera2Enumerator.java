/*
 * Stand-in for WebRTC's Camera2Enumerator (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media. It reports no camera, so a video call goes on without a
 * capturer.
 */
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator {
    public Camera2Enumerator(Context context) {}

    public String[] getDeviceNames() { return new String[0]; }
    public boolean isFrontFacing(String deviceName) { return false; }
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) { return new CameraVideoCapturer(); }
}
