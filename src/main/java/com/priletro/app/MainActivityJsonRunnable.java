/*
 * Defers one of fifteen MainActivity steps that each take a single JSONObject. Most concern liking
 * a member, and the rest cover message bubbles, the blocked list and card drawing. The mode given
 * at construction is the only selector, and the json is passed through as given.
 */
package com.priletro.app;

import org.json.JSONObject;

public final class MainActivityJsonRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final JSONObject json;

    public MainActivityJsonRunnable(int mode, MainActivity activity, JSONObject json) {
        this.mode = mode;
        this.activity = activity;
        this.json = json;
    }

    @Override
    public final void run() {
        // Callers pass raw integers, so renumbering a case changes which step every existing
        // caller triggers.
        switch (this.mode) {
            case 0:
                MainActivity.handleLikeMemberResult(this.activity, this.json);
                return;
            case 1:
                MainActivity.accessLikeMember136(this.activity, this.json);
                return;
            case 2:
                MainActivity.handleLikeResult(this.activity, this.json);
                return;
            case 3:
                MainActivity.handleLikeMember(this.activity, this.json);
                return;
            case 4:
                MainActivity.invokeLikeMemberResult128(this.activity, this.json);
                return;
            case 5:
                MainActivity.invokeLikeMemberResult129(this.activity, this.json);
                return;
            case 6:
                MainActivity.invokeLikeMemberResult130(this.activity, this.json);
                return;
            case 7:
                MainActivity.invokeLikeMemberResult131(this.activity, this.json);
                return;
            case 8:
                MainActivity.handleLikeResponse(this.activity, this.json);
                return;
            case 9:
                MainActivity.invokeLikeMemberResult133(this.activity, this.json);
                return;
            case 10:
                MainActivity.onLikeMemberResult(this.activity, this.json);
                return;
            case 11:
                MainActivity.bindMessageBubble(this.activity, this.json);
                return;
            case 12:
                MainActivity.addMessageBubble(this.activity, this.json);
                return;
            case 13:
                MainActivity.showBlocked(this.activity, this.json);
                return;
            // Any mode outside 0 to 13, such as 14 or -1, runs invokeDrawCardResult100 instead of failing.
            default:
                MainActivity.invokeDrawCardResult100(this.activity, this.json);
                return;
        }
    }
}
