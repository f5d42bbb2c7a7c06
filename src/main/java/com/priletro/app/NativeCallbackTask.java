/*
 * Runnable that later passes a CallTicker instance and a NativeCalls.State to runHeartbeat for
 * mode 0, or to runFailCallEnded for any other mode.
 */
package com.priletro.app;

public final class NativeCallbackTask implements Runnable {
    public final int mode;
    public final CallTicker owner;
    public final NativeCalls.State state;

    /**
     * Mode comes last, after the owner and the state.
     */
    public NativeCallbackTask(CallTicker owner, NativeCalls.State callState, int i) {
        this.mode = i;
        this.owner = owner;
        this.state = callState;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.owner.runHeartbeat(this.state);
                break;
            default:
                this.owner.runFailCallEnded(this.state);
                break;
        }
    }
}
