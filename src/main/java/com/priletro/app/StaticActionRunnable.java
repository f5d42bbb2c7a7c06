/*
 * Runnable for static actions that take no arguments, so it holds only the kind code that picks
 * one of them from CompactMultiSelect, NativeCalls, NativeVoiceNotes or three in MainActivity.
 */
package com.priletro.app;

public final class StaticActionRunnable implements Runnable {
    public final int kind;

    public StaticActionRunnable(int kind) {
        this.kind = kind;
    }

    @Override public void run() {
        // Kind 5 and any other unmatched value run invokeShowLoginAction20.
        switch (kind) {
            case 0:
                CompactMultiSelect.runDeferred();
                break;
            case 1:
                NativeCalls.noop();
                break;
            case 2:
                NativeVoiceNotes.doNothing();
                break;
            case 3:
                MainActivity.invokeSentRequestsAction338();
                break;
            case 4:
                MainActivity.invokeSentRequestsAction339();
                break;
            default:
                MainActivity.invokeShowLoginAction20();
                break;
        }
    }
}
