/*
 * Wraps one of eight actions that return nothing as a Runnable, so the action can be posted or
 * scheduled. Mode chooses the action, and arg is the single object handed to it.
 */
package com.priletro.app;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.widget.PopupWindow;

public final class DispatchingTask implements Runnable {
    public final int mode;
    /**
     * Its runtime type must match the mode, for example a PopupWindow for mode 1 or a Context for
     * mode 6, or the cast in run throws ClassCastException.
     */
    public final Object arg;

    public DispatchingTask(int i, Object obj) {
        this.mode = i;
        this.arg = obj;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AppUpdater.showCheckFailed((AppUpdater) this.arg);
                break;
            case 1:
                CompactMultiSelect.dismissPopup((PopupWindow) this.arg);
                break;
            case 2:
                DancingWelcome.playNextStep((DancingWelcome) this.arg);
                break;
            case 3:
                ComposerTextWatcher.runSaveDraft((ComposerTextWatcher) this.arg);
                break;
            case 4:
                NativeCalls.applyMute((NativeCalls.State) this.arg);
                break;
            case 5:
                SavedMedia.togglePlayPause((MediaPlayer) this.arg);
                break;
            case 6:
                NotificationJob.pollNow((Context) this.arg);
                break;
            // Any mode outside 0 to 6 treats arg as a Dialog and dismisses it.
            default:
                ((Dialog) this.arg).dismiss();
                break;
        }
    }
}
