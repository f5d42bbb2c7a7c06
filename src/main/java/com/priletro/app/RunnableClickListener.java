/*
 * Wraps a Runnable as a view click listener that passes the Runnable and the clicked view to
 * MainActivity. Mode 0 goes to onButtonClick, and any other mode to invokeItemClick19.
 */
package com.priletro.app;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int mode;
    public final Runnable action;

    public RunnableClickListener(Runnable runnable, int mode) {
        this.mode = mode;
        this.action = runnable;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                MainActivity.onButtonClick(this.action, view);
                return;
            default:
                MainActivity.invokeItemClick19(this.action, view);
                return;
        }
    }
}
