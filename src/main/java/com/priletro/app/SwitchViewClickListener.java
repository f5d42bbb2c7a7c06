/*
 * A view click listener that calls one of two MainActivity sent-request handlers with the
 * activity, a JSON object and two text views. Kind 0 calls accessSentRequests340 and any other
 * value calls handleSentRequest.
 */
package com.priletro.app;

public final class SwitchViewClickListener implements android.view.View.OnClickListener {
    public final int kind;
    /**
     * The first TextView from the constructor; it is passed before third.
     */
    public final android.widget.TextView first;

    /**
     * The activity.
     */
    public final com.priletro.app.MainActivity activity;
    public final org.json.JSONObject second;
    public final android.widget.TextView third;

    public SwitchViewClickListener(com.priletro.app.MainActivity mainActivity, org.json.JSONObject jSONObject, android.widget.TextView textView, android.widget.TextView textView2, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.second = jSONObject;
        this.first = textView;
        this.third = textView2;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (this.kind) {
            case 0:
                com.priletro.app.MainActivity.accessSentRequests340(this.activity, this.second, this.first, this.third, view);
                return;
            default:
                com.priletro.app.MainActivity.handleSentRequest(this.activity, this.second, this.first, this.third, view);
                return;
        }
    }
}
