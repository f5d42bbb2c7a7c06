/*
 * Stand-in for WebRTC's EglBase (the native library cannot load on the JVM): draws and transmits
 * nothing of WebRTC's media and makes no EGL context.
 */
package org.webrtc;

public class EglBase {
    public static class Context {}

    private final Context context = new Context();

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }

    public void release() {}
}
