/*
 * Completion callback that receives a JSONObject result and hands it, along with the activity and
 * a LinearLayout, to one of thirteen MainActivity methods chosen by kind. The layout is captured
 * when the callback is created and passed through untouched. This class never inspects the result
 * itself, so all parsing happens in the target method.
 */
package com.priletro.app;

import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivityDoneCallback implements MainActivity.Done {
    public final LinearLayout layout;

    public final MainActivity activity;

    public final int kind;

    public MainActivityDoneCallback(MainActivity activity, LinearLayout layout, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.layout = layout;
    }

    /**
     * A JSONException from any target propagates to the caller of accept rather than being caught
     * here.
     */
    @Override public void accept(JSONObject result) throws JSONException {
        // Kinds 0 to 11 each name a method, and 12 and any other value reach accessDrawCard102.
        switch (kind) {
            case 0:
                MainActivity.applyFilters(activity, layout, result);
                break;
            case 1:
                MainActivity.accessAppPreferences331(activity, layout, result);
                break;
            case 2:
                MainActivity.promptsBuild(activity, layout, result);
                break;
            case 3:
                MainActivity.invokePhotosBind(activity, layout, result);
                break;
            case 4:
                MainActivity.exploreGoalBuild(activity, layout, result);
                break;
            case 5:
                MainActivity.invokeBlockedBind(activity, layout, result);
                break;
            case 6:
                MainActivity.invokePreviewPublicProfile(activity, layout, result);
                break;
            case 7:
                MainActivity.renderNotifications(activity, layout, result);
                break;
            case 8:
                MainActivity.renderSentRequests(activity, layout, result);
                break;
            case 9:
                MainActivity.bindVerification(activity, layout, result);
                break;
            case 10:
                MainActivity.invokeActiveSessionsBind(activity, layout, result);
                break;
            case 11:
                MainActivity.callHistoryBuild(activity, layout, result);
                break;
            default:
                MainActivity.accessDrawCard102(activity, layout, result);
                break;
        }
    }
}
