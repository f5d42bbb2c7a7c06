/*
 * Stand-in for WebRTC's Camera2Enumerator (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media. It lists the cameras that the system's CameraManager
 * reports and hands out stand-in capturers that open none of them.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator {
    private final CameraManager manager;

    public Camera2Enumerator(Context context) { manager = context.getSystemService(CameraManager.class); }

    public String[] getDeviceNames() {
        try { return manager.getCameraIdList(); } catch (Exception e) { return new String[0]; }
    }

    public boolean isFrontFacing(String deviceName) {
        try { return manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT; }
        catch (Exception e) { return false; }
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) { return new CameraVideoCapturer(); }
}
