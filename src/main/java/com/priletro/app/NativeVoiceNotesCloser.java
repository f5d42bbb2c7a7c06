/*
 * Runnable that acts later on the captured NativeVoiceNotes instance: kind 0 calls finish(), and
 * any other kind calls close().
 */
package com.priletro.app;

public final class NativeVoiceNotesCloser implements Runnable {
    public final NativeVoiceNotes notes;

    public final int kind;

    public NativeVoiceNotesCloser(NativeVoiceNotes notes, int kind) {
        this.kind = kind;
        this.notes = notes;
    }

    @Override public void run() {
        switch (kind) {
            case 0:
                notes.finish();
                break;
            default:
                notes.close();
                break;
        }
    }
}
