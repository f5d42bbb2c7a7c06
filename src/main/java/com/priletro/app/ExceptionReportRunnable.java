/*
 * Defers reporting an exception with a code to MainActivity, on whatever thread runs it. Mode 0
 * reports a list sync error, mode 1 a general async error, and every other mode a profile sync
 * error.
 */
package com.priletro.app;

public final class ExceptionReportRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final int code;
    public final Exception error;

    public ExceptionReportRunnable(MainActivity activity, int code, Exception exception, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.code = code;
        this.error = exception;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.invokeSyncListFailure143(this.activity, this.code, this.error);
                return;
            case 1:
                MainActivity.invokeDeliverError(this.activity, this.code, this.error);
                return;
            default:
                MainActivity.invokeSyncProfileFailure228(this.activity, this.code, this.error);
                return;
        }
    }
}
