/*
 * Stand-in for WebRTC's MediaConstraints (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media; the stand-in PeerConnection honours no constraint.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        public KeyValuePair(String key, String value) {}
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
