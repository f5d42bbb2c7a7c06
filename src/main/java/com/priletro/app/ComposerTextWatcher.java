/*
 * Watches the message composer, saving a draft after a pause and sending typing status as the text
 * changes.
 */
package com.priletro.app;

import android.text.Editable;
import android.text.TextWatcher;

class ComposerTextWatcher implements TextWatcher {
    final MainActivity outer;
    Runnable save;
    public ComposerTextWatcher(final MainActivity outer) {
        this.outer = outer;
        // Built once, so removeCallbacks can find and cancel this same runnable.
        this.save = new DispatchingTask(3, this);
    }
    
    public static void runSaveDraft(final ComposerTextWatcher watcher) {
        watcher.saveDraftNow();
    }
    
    private void saveDraftNow() {
        outer.saveDraft();
    }
    
    public void afterTextChanged(final Editable editable) {
    }
    
    public void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
    }
    
    public void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
        // Each change pushes the save back, so the draft is saved 600 ms after the last change.
        this.outer.handler.removeCallbacks(this.save);
        this.outer.handler.postDelayed(this.save, 600L);
        final MainActivity outer = this.outer;
        outer.handler.removeCallbacks(outer.stopTyping);
        final MainActivity outer2 = this.outer;
        // Typing is reported only for non-blank text in a focused composer while active; otherwise
        // false is sent at once and no stop is posted. stopTyping runs 2500 ms after the last such
        // change.
        final boolean b = outer2.active && outer2.composer != null && outer2.composer.hasFocus() && charSequence.toString().trim().length() > 0;
        this.outer.announceTyping(b);
        if (b) {
            final MainActivity outer3 = this.outer;
            outer3.handler.postDelayed(outer3.stopTyping, 2500L);
        }
    }
}
