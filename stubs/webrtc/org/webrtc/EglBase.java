/*
 * Stand-in for WebRTC's EglBase (the native library cannot load on the JVM): draws and transmits
 * nothing of WebRTC's media and makes no EGL context; it only tracks its own release.
 */
package org.webrtc;

public class EglBase {
    public static class Context {}

    private final Context context = new Context();
    private boolean released;

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() {
        if (released) throw new IllegalStateException("EglBase has been released.");
        return context;
    }

    public void release() { released = true; }
}
