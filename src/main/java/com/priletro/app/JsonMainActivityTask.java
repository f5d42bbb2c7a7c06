/*
 * Runnable that later hands a captured string and JSONObject, together with the activity, to one
 * of three MainActivity methods chosen by mode.
 */
package com.priletro.app;

import org.json.JSONObject;

public final class JsonMainActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String text;
    public final JSONObject json;

    /**
     * In this form the mode is explicit; 2, or any value other than 0 and 1, reaches
     * accessBuildMessageBubble196.
     */
    public JsonMainActivityTask(int i, MainActivity mainActivity, String str, JSONObject json) {
        this.mode = i;
        this.activity = mainActivity;
        this.text = str;
        this.json = json;
    }

    /**
     * Fixes mode at 2, so this form always reaches the default branch; it takes the same values as
     * the four-argument form, minus the mode.
     */
    public JsonMainActivityTask(MainActivity mainActivity, String str, JSONObject json) {
        this.mode = 2;
        this.activity = mainActivity;
        this.json = json;
        this.text = str;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                String str = this.text;
                JSONObject jSONObject = this.json;
                MainActivity.applyBackgroundBoot(this.activity, str, jSONObject);
                break;
            case 1:
                String str2 = this.text;
                JSONObject jSONObject2 = this.json;
                MainActivity.invokeBootResult55(this.activity, str2, jSONObject2);
                break;
            default:
                JSONObject jSONObject3 = this.json;
                String str3 = this.text;
                MainActivity.accessBuildMessageBubble196(this.activity, str3, jSONObject3);
                break;
        }
    }
}
