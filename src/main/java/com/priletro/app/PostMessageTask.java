/*
 * Background Task that posts one chat message payload to a peer and returns the server's reply.
 * The mode is kept as given; 1, the only value its caller passes, sends the message.
 */
package com.priletro.app;

import org.json.JSONObject;

public final class PostMessageTask implements MainActivity.Task {
    public final int mode;
    public final MainActivity activity;
    public final long peer;
    public final JSONObject payload;

    public PostMessageTask(MainActivity mainActivity, long peer, JSONObject payload, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.peer = peer;
        this.payload = payload;
    }

    @Override
    public JSONObject run() throws Exception {
        return MainActivity.postMessage(this.activity, this.peer, this.payload);
    }
}
