/*
 * Runnable that later calls one of twelve MainActivity static methods with the captured activity
 * and a single string; the mode, given last to the constructor, picks the method.
 */
package com.priletro.app;

public final class StringMainActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    /**
     * Passed unchanged and never inspected here, so a null or empty string reaches the target
     * method as it is.
     */
    public final String text;

    /**
     * The argument order is activity, string, mode, so new StringMainActivityTask(a, "x", 5) calls
     * bootWithToken(a, "x").
     */
    public StringMainActivityTask(MainActivity mainActivity, String str, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.text = str;
    }

    @Override
    public final void run() {
        // No thread switch happens here; the chosen method runs on the thread that calls run.
        switch (this.mode) {
            case 0:
                MainActivity.invokeRenderLikesCallback137(this.activity, this.text);
                break;
            case 1:
                MainActivity.invokeSyncSharedLanguageCallback286(this.activity, this.text);
                break;
            case 2:
                MainActivity.accessRefreshBootInBackground59(this.activity, this.text);
                break;
            case 3:
                MainActivity.accessChooseLanguage287(this.activity, this.text);
                break;
            case 4:
                MainActivity.applySharedLanguage(this.activity, this.text);
                break;
            case 5:
                MainActivity.bootWithToken(this.activity, this.text);
                break;
            case 6:
                MainActivity.showShell(this.activity, this.text);
                break;
            case 7:
                MainActivity.openShell(this.activity, this.text);
                break;
            case 8:
                MainActivity.invokeExploreCallback111(this.activity, this.text);
                break;
            case 9:
                MainActivity.invokeSignupAgreementCallback243(this.activity, this.text);
                break;
            case 10:
                MainActivity.completeBoot(this.activity, this.text);
                break;
            // Mode 11 and every unlisted value, such as 12 or -1, reach invokeOpenChatCallback159
            // instead of throwing.
            default:
                MainActivity.invokeOpenChatCallback159(this.activity, this.text);
                break;
        }
    }
}
