/*
 * Stand-in for WebRTC's MediaConstraints (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media; the stand-in PeerConnection reads "IceRestart" from here.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key, value;
        public KeyValuePair(String key, String value) { this.key = key; this.value = value; }
        public String getKey() { return key; }
        public String getValue() { return value; }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();

    boolean is(String key) {
        for (KeyValuePair pair : mandatory) if (pair.getKey().equals(key) && pair.getValue().equals("true")) return true;
        return false;
    }
}
