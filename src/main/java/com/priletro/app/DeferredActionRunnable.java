/*
 * Defers a call that takes an owner, a long key and one data object: kind 0 hands a JSONArray to
 * NativeCalls.handleSignals, and every other kind hands a String to
 * MainActivity.invokeOpenChatCallback161.
 */
package com.priletro.app;

import org.json.JSONArray;

public final class DeferredActionRunnable implements Runnable {
    public final Object data;

    public final long key;

    /**
     * Holds either a NativeCalls or a MainActivity, depending on kind.
     */
    public final Object owner;

    public final int kind;

    public DeferredActionRunnable(Object owner, long key, Object data, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.key = key;
        this.data = data;
    }

    @Override public void run() {
        switch (kind) {
            case 0:
                NativeCalls.handleSignals((NativeCalls) owner, key, (JSONArray) data);
                break;
            default:
                MainActivity.invokeOpenChatCallback161((MainActivity) owner, key, (String) data);
                break;
        }
    }
}
