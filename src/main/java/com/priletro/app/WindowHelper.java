/*
 * Turns off decor fitting so window content can draw behind the system bars.
 */
package com.priletro.app;

import android.view.Window;

public abstract class WindowHelper {

    public static void disableFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
