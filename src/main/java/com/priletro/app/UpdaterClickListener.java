/*
 * Answers a button in an AppUpdater dialog. Mode 0 confirms the install; any other mode opens the
 * unknown-sources settings. The dialog and the pressed button index pass through unchanged.
 */
package com.priletro.app;

import android.content.DialogInterface;

public final class UpdaterClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final AppUpdater updater;

    public UpdaterClickListener(AppUpdater appUpdater, int mode) {
        this.mode = mode;
        this.updater = appUpdater;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                AppUpdater.confirmInstall(this.updater, dialogInterface, which);
                return;
            default:
                AppUpdater.openUnknownSourcesSettings(this.updater, dialogInterface, which);
                return;
        }
    }
}
