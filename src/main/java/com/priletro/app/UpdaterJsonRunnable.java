/*
 * Defers an AppUpdater step that takes a name and a JSON object. Mode 0 opens the installer and
 * any other mode handles the ready result; both receive the updater, name and json unchanged.
 */
package com.priletro.app;

import org.json.JSONObject;

public final class UpdaterJsonRunnable implements Runnable {
    public final int mode;
    public final AppUpdater updater;
    public final String name;
    public final JSONObject json;

    public UpdaterJsonRunnable(AppUpdater appUpdater, String name, JSONObject json, int mode) {
        this.mode = mode;
        this.updater = appUpdater;
        this.name = name;
        this.json = json;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AppUpdater.openInstaller(this.updater, this.name, this.json);
                return;
            default:
                AppUpdater.handleReadyResult(this.updater, this.name, this.json);
                return;
        }
    }
}
