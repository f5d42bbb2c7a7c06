/*
 * Declares a final class that implements InstallStateUpdatedListener with an empty body.
 */
package com.priletro.app;

public final class NoopCallback implements com.google.android.play.core.install.InstallStateUpdatedListener {
    @Override public void onStateUpdate(com.google.android.play.core.install.InstallState state) {}
}
