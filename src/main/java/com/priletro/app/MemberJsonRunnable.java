/*
 * Carries a long and a JSONObject to one of three MainActivity methods when run, so the call can
 * be posted as a Runnable; mode picks the method.
 */
package com.priletro.app;

import org.json.JSONObject;

public final class MemberJsonRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    /**
     * Passed unchanged to whichever method runs; this class never reads or changes it otherwise.
     */
    public final long memberId;
    public final JSONObject json;

    /**
     * Mode is the last argument, and every value other than 0 and 1 reaches applyDetailsView.
     */
    public MemberJsonRunnable(MainActivity mainActivity, long j, JSONObject json, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.memberId = j;
        this.json = json;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                long j = this.memberId;
                JSONObject jSONObject = this.json;
                MainActivity.accessDetails147(this.activity, j, jSONObject);
                break;
            case 1:
                long j2 = this.memberId;
                JSONObject jSONObject2 = this.json;
                MainActivity.showDetails(this.activity, j2, jSONObject2);
                break;
            default:
                long j3 = this.memberId;
                JSONObject jSONObject3 = this.json;
                MainActivity.applyDetailsView(this.activity, j3, jSONObject3);
                break;
        }
    }
}
