/*
 * Defers either sending a call signal or saving a discovery profile. Each constructor fixes the
 * mode, so the same fields hold different data depending on which constructor built the object.
 */
package com.priletro.app;

import org.json.JSONObject;

public final class NativeTaskRunnable implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object api;
    public final long timestamp;
    public final Object json;
    public final Object state;

    /**
     * Mode 0: api holds the NativeApi, json the JSONObject payload and state the call State, all
     * passed to sendSignal together with the timestamp.
     */
    public NativeTaskRunnable(NativeCalls nativeCalls, NativeApi intentApi, long timestamp, JSONObject json, NativeCalls.State state) {
        this.mode = 0;
        this.owner = nativeCalls;
        this.api = intentApi;
        this.timestamp = timestamp;
        this.json = json;
        this.state = state;
    }

    /**
     * Mode 1 reuses the slots for three strings: api holds name, json holds openId and state holds
     * value, and run casts each back to String.
     */
    public NativeTaskRunnable(NativePages nativePages, long timestamp, String name, String openId, String value) {
        this.mode = 1;
        this.owner = nativePages;
        this.timestamp = timestamp;
        this.api = name;
        this.json = openId;
        this.state = value;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                NativeCalls.sendSignal((NativeCalls) this.owner, (NativeApi) this.api, this.timestamp, (JSONObject) this.json, (NativeCalls.State) this.state);
                return;
            default:
                NativePages.saveDiscoveryProfile((NativePages) this.owner, this.timestamp, (String) this.api, (String) this.json, (String) this.state);
                return;
        }
    }
}
