/*
 * Reacts to a cancelled dialog by forwarding the NativeVoiceNotes instance and the dialog to
 * onStartDialogCancel for kind 0, or to onDialogDismissed for any other kind.
 */
package com.priletro.app;

import android.content.DialogInterface;

public final class NativeVoiceNotesCancelListener implements DialogInterface.OnCancelListener {
    public final NativeVoiceNotes notes;

    public final int kind;

    public NativeVoiceNotesCancelListener(NativeVoiceNotes notes, int kind) {
        this.kind = kind;
        this.notes = notes;
    }

    @Override public void onCancel(DialogInterface dialog) {
        switch (kind) {
            case 0:
                NativeVoiceNotes.onStartDialogCancel(notes, dialog);
                break;
            default:
                NativeVoiceNotes.onDialogDismissed(notes, dialog);
                break;
        }
    }
}
