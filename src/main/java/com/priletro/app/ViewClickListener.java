/*
 * Forwards a click to a handler that gets both the view stored at construction and the clicked
 * view. Mode 0 treats the stored view as a DancingWelcome; other modes treat it as the signup
 * country AutoCompleteTextView.
 */
package com.priletro.app;

import android.view.View;
import android.widget.AutoCompleteTextView;

public final class ViewClickListener implements View.OnClickListener {
    public final int mode;
    public final View view;

    public ViewClickListener(View view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        // The stored view is cast on every click, so a wrong type for the mode fails only then.
        switch (this.mode) {
            case 0:
                DancingWelcome.onViewClick((DancingWelcome) this.view, view);
                return;
            default:
                MainActivity.signupCountryClick((AutoCompleteTextView) this.view, view);
                return;
        }
    }
}
