/*
 * Runnable that later hands a CallSdpObserver instance and a NativeCalls.State, unchanged, to one of
 * two CallSdpObserver failure handlers of that instance.
 */
package com.priletro.app;

public final class NativeStateTask implements Runnable {
    public final int mode;
    public final CallSdpObserver owner;
    public final NativeCalls.State state;

    public NativeStateTask(CallSdpObserver owner, NativeCalls.State callState, int i) {
        this.mode = i;
        this.owner = owner;
        this.state = callState;
    }

    @Override
    public final void run() {
        // Mode 0 calls runSetFailure, and every other mode calls runCreateFailure.
        switch (this.mode) {
            case 0:
                this.owner.runSetFailure(this.state);
                break;
            default:
                this.owner.runCreateFailure(this.state);
                break;
        }
    }
}
