/*
 * Stand-in for WebRTC's DataChannel (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media and carries no messages. Its PeerConnection opens it once
 * the connection is up, and it tells its observer.
 */
package org.webrtc;

public class DataChannel {
    public static class Init {}
    /** No message ever arrives through the stand-in, so a buffer carries nothing. */
    public static class Buffer {}

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    public void registerObserver(Observer observer) { this.observer = observer; }
    public void unregisterObserver() { observer = null; }
    public State state() { return state; }
    public void close() {}

    void open() {
        if (state == State.OPEN) return;
        state = State.OPEN;
        Observer current = observer;
        if (current != null) current.onStateChange();
    }
}
