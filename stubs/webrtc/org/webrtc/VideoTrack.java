/*
 * Stand-in for WebRTC's VideoTrack (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media; a track of kind "video" that keeps the sinks attached to it.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    final List<VideoSink> sinks = new ArrayList<>();

    VideoTrack(String id) { super(id, "video"); }

    public void addSink(VideoSink sink) {
        if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        if (!sinks.contains(sink)) sinks.add(sink);
    }

    public void removeSink(VideoSink sink) { sinks.remove(sink); }
}
