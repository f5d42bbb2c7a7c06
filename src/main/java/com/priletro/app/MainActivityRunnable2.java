/*
 * Packages a deferred call as a Runnable that holds a target object and a long value. run()
 * forwards both to one of eleven static methods chosen by kind: kinds 0 through 9 go to
 * MainActivity, and any other kind treats the target as NativeCalls.
 */
package com.priletro.app;

public final class MainActivityRunnable2 implements Runnable {
    /**
     * Typed as Object so one class can carry either a MainActivity or a NativeCalls; the cast in
     * run() must match the kind, or a ClassCastException is thrown when the runnable executes
     * rather than when it is built.
     */
    public final Object target;

    public final long value;

    public final int kind;

    public MainActivityRunnable2(Object target, long value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override public void run() {
        switch (kind) {
            case 0:
                MainActivity.showNotification((MainActivity) target, value);
                break;
            case 1:
                MainActivity.invokePhotosAction308((MainActivity) target, value);
                break;
            case 2:
                MainActivity.invokePhotosAction312((MainActivity) target, value);
                break;
            case 3:
                MainActivity.invokeDetailsAction148((MainActivity) target, value);
                break;
            case 4:
                MainActivity.clearLocalData((MainActivity) target, value);
                break;
            case 5:
                MainActivity.accessDetails152((MainActivity) target, value);
                break;
            case 6:
                MainActivity.accessDetails155((MainActivity) target, value);
                break;
            case 7:
                MainActivity.openChatWith((MainActivity) target, value);
                break;
            case 8:
                MainActivity.invokeOpenChatAction162((MainActivity) target, value);
                break;
            case 9:
                MainActivity.invokeOpenChatAction163((MainActivity) target, value);
                break;
            // Reached for kind 10 and for every value outside 0 to 9, so this cast needs a
            // NativeCalls target.
            default:
                NativeCalls.openChat((NativeCalls) target, value);
                break;
        }
    }
}
