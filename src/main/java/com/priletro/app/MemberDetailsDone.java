/*
 * Done callback of the member details screen: fills the given column with the loaded details of
 * one member.
 */
package com.priletro.app;

import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

public final class MemberDetailsDone implements MainActivity.Done {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final long id;

    public MemberDetailsDone(MainActivity mainActivity, LinearLayout layout, long id) {
        this.activity = mainActivity;
        this.layout = layout;
        this.id = id;
    }

    @Override
    public void accept(JSONObject result) throws JSONException {
        MainActivity.fillDetails(this.activity, this.layout, this.id, result);
    }
}
