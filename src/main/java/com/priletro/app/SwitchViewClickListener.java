/*
 * A view click listener that calls one of two MainActivity sent-request handlers with the
 * activity, a JSON object and two text views. Kind 0 calls accessSentRequests340 and any other
 * value calls handleSentRequest.
 */
package com.priletro.app;

public final class SwitchViewClickListener implements android.view.View.OnClickListener {
    public final int kind;
    /**
     * Despite its name, this holds the first TextView from the constructor, and it is passed
     * before third.
     */
    public final android.widget.TextView onClick;

    /**
     * Despite its name, this holds the activity.
     */
    public final com.priletro.app.MainActivity run;
    public final org.json.JSONObject second;
    public final android.widget.TextView third;

    public SwitchViewClickListener(com.priletro.app.MainActivity mainActivity, org.json.JSONObject jSONObject, android.widget.TextView textView, android.widget.TextView textView2, int kind) {
        this.kind = kind;
        this.run = mainActivity;
        this.second = jSONObject;
        this.onClick = textView;
        this.third = textView2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(android.view.View view) {
        switch (this.kind) {
            case 0:
                com.priletro.app.MainActivity.accessSentRequests340(this.run, this.second, this.onClick, this.third, view);
                return;
            default:
                com.priletro.app.MainActivity.handleSentRequest(this.run, this.second, this.onClick, this.third, view);
                return;
        }
    }
}
