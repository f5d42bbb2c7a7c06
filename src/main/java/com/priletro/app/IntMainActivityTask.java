/*
 * Runnable that later calls one of four MainActivity static methods with the captured activity and
 * an int value; mode picks the method.
 */
package com.priletro.app;

public final class IntMainActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final int count;

    /**
     * The int comes before the mode, so new IntMainActivityTask(a, 5, 1) stores count 5 and calls
     * heartbeatTick(a, 5).
     */
    public IntMainActivityTask(MainActivity mainActivity, int i, int i2) {
        this.mode = i2;
        this.activity = mainActivity;
        this.count = i;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.runHeartbeat(this.activity, this.count);
                break;
            case 1:
                MainActivity.heartbeatTick(this.activity, this.count);
                break;
            case 2:
                MainActivity.syncProfileAsync(this.activity, this.count);
                break;
            default:
                MainActivity.sendHeartbeat(this.activity, this.count);
                break;
        }
    }
}
