/*
 * Runnable that later hands a NativeCalls$1 instance and a NativeCalls.State, unchanged, to one of
 * two static NativeCalls$1 methods.
 */
package com.priletro.app;

public final class NativeStateTask implements Runnable {
    public final int mode;
    public final NativeCalls$1 owner;
    public final NativeCalls.State state;

    public NativeStateTask(NativeCalls$1 owner, NativeCalls.State callState, int i) {
        this.mode = i;
        this.owner = owner;
        this.state = callState;
    }

    @Override
    public final void run() {
        // Mode 0 calls runSetFailure, and every other mode calls runCreateFailure.
        switch (this.mode) {
            case 0:
                NativeCalls$1.runSetFailure(this.owner, this.state);
                break;
            default:
                NativeCalls$1.runCreateFailure(this.owner, this.state);
                break;
        }
    }
}
