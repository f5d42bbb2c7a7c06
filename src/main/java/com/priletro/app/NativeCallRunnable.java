/*
 * Defers a call into NativeCalls or MainActivity carrying a code and a message, with the
 * constructor used deciding which of the two runs.
 */
package com.priletro.app;

public final class NativeCallRunnable implements Runnable {
    public final int mode;
    public final Object owner;
    public final int code;
    public final String message;

    public NativeCallRunnable(int code, NativeCalls owner, String message) {
        // This constructor fixes mode 0, so run reports prepareCallFailed for this NativeCalls
        // owner.
        this.mode = 0;
        this.owner = owner;
        this.code = code;
        this.message = message;
    }

    public NativeCallRunnable(MainActivity activity, String message, int code) {
        // Mode 1 here, and run sends the message and code to syncListAsync for any nonzero mode.
        this.mode = 1;
        this.owner = activity;
        this.message = message;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                NativeCalls.prepareCallFailed(this.code, (NativeCalls) this.owner, this.message);
                return;
            default:
                MainActivity.syncListAsync((MainActivity) this.owner, this.message, this.code);
                return;
        }
    }
}
