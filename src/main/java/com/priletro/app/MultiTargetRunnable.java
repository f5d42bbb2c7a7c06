/*
 * Packs a target and one argument as a Runnable and routes them, by mode, to one of nine static
 * handlers. These cover the welcome video, call setup and restart, voice notes, account deletion,
 * and the notification and update jobs. Both fields are typed Object, so each caller must pair its
 * mode with the target and argument types that branch casts to.
 */
package com.priletro.app;

import android.app.AlertDialog;
import android.app.job.JobParameters;
import android.media.MediaPlayer;
import android.view.Surface;

import org.webrtc.VideoTrack;

public final class MultiTargetRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final Object argument;

    public MultiTargetRunnable(Object target, Object argument, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Each branch casts target and argument to its handler's types; a mismatch throws
        // ClassCastException only when run executes, not at construction.
        switch (mode) {
            case 0:
                DancingWelcome.attachSurface((DancingWelcome) target, (Surface) argument);
                break;
            case 1:
                DancingWelcome.startPlayer((DancingWelcome) target, (MediaPlayer) argument);
                break;
            case 2:
                NativeCalls.attachRemoteTrack((NativeCalls.State) target, (VideoTrack) argument);
                break;
            case 3:
                CallSdpObserver.runSetSuccess((NativeCalls.State) target, (Runnable) argument);
                break;
            case 4:
                ((CallPeerObserver) target).runRestartIfDisconnected((NativeCalls.State) argument);
                break;
            case 5:
                NativeVoiceNotes.saveVoiceAudio((NativeVoiceNotes) target, (byte[]) argument);
                break;
            case 6:
                MainActivity.showDeleteAccount((MainActivity) target, (AlertDialog) argument);
                break;
            case 7:
                NotificationJob.runStartJob((NotificationJob) target, (JobParameters) argument);
                break;
            // Every mode other than 0 through 7, negative values included, lands here and starts
            // the update job with the given JobParameters.
            default:
                UpdateJob.runStartJob((UpdateJob) target, (JobParameters) argument);
                break;
        }
    }
}
