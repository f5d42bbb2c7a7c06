/*
 * Defers one of two AppUpdater steps for the text it was built with. Mode 0 runs
 * prepareReadyInstall, and any other mode runs handleInstallReady; both receive the same updater
 * and text unchanged.
 */
package com.priletro.app;

public final class AppUpdaterTask implements Runnable {
    public final int mode;
    public final AppUpdater updater;
    public final String text;

    public AppUpdaterTask(AppUpdater updater, String text, int mode) {
        this.mode = mode;
        this.updater = updater;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                AppUpdater.prepareReadyInstall(updater, text);
                break;
            default:
                AppUpdater.handleInstallReady(updater, text);
                break;
        }
    }
}
