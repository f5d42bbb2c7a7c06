/*
 * Runnable whose constructor decides which of two MainActivity methods run() calls, which keeps
 * kind consistent with the types stored in first and second.
 */
package com.priletro.app;

import android.widget.EditText;
import android.widget.TextView;

public final class TextErrorRunnable implements Runnable {
    public final Object second;

    public final MainActivity activity;

    public final TextView first;

    public final int code;

    public final TextView label;

    public final int kind;

    /**
     * With an Exception as the last argument, kind is 1, and run() calls
     * accessChangeSentRequest345 with first passed as a plain TextView.
     */
    public TextErrorRunnable(MainActivity activity, int code, TextView label, TextView first, Exception second) {
        this.kind = 1;
        this.activity = activity;
        this.code = code;
        this.label = label;
        this.first = first;
        this.second = second;
    }

    /**
     * With two EditTexts, kind is 0, and run() casts first and second back to EditText for
     * invokeShowLoginAction23; the cast always succeeds because only this constructor sets kind 0.
     */
    public TextErrorRunnable(MainActivity activity, EditText first, EditText second, int code, TextView label) {
        this.kind = 0;
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.code = code;
        this.label = label;
    }

    @Override public void run() {
        switch (kind) {
            case 0:
                MainActivity.invokeShowLoginAction23(activity, (EditText) first, (EditText) second, code, label);
                break;
            default:
                MainActivity.accessChangeSentRequest345(activity, code, label, first, (Exception) second);
                break;
        }
    }
}
