/*
 * A MainActivity.Task that runs one of three MainActivity request helpers chosen by kind, passing
 * the stored long and two objects cast to that helper's types. The helper's JSON result,
 * IOException and JSONException pass through unchanged.
 */
package com.priletro.app;

public final class SwitchTask implements com.priletro.app.MainActivity.Task {
    public final int kind;
    public final com.priletro.app.MainActivity activity;
    public final long id;
    public final java.lang.Object first;
    public final java.lang.Object second;

    public SwitchTask(com.priletro.app.MainActivity mainActivity, long id, java.lang.Object first, java.lang.Object second, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.id = id;
        this.first = first;
        this.second = second;
    }

    @Override
    public final org.json.JSONObject run() throws java.io.IOException, org.json.JSONException {
        switch (this.kind) {
            case 0:
                return com.priletro.app.MainActivity.fetchConversationOptions(this.activity, this.id, (android.widget.EditText) this.first, (android.widget.EditText) this.second);
            case 1:
                return com.priletro.app.MainActivity.invokeSafety(this.activity, this.id, (android.widget.EditText) this.first, (android.widget.EditText) this.second);
            // Any kind other than 0 or 1 sends a chat attachment request; this helper takes the
            // long before the activity, and first must be a String and second a JSONObject.
            default:
                return com.priletro.app.MainActivity.sendChatAttachmentRequest(this.id, this.activity, (java.lang.String) this.first, (org.json.JSONObject) this.second);
        }
    }
}
