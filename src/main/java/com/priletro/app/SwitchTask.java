/*
 * A MainActivity.Task that runs one of three MainActivity request helpers chosen by kind, passing
 * the stored long and two objects cast to that helper's types. The helper's JSON result,
 * IOException and JSONException pass through unchanged.
 */
package com.priletro.app;

public final class SwitchTask implements com.priletro.app.MainActivity.Task {
    public final int kind;
    public final com.priletro.app.MainActivity onRun;
    public final long run;
    public final java.lang.Object first;
    public final java.lang.Object second;

    public SwitchTask(com.priletro.app.MainActivity mainActivity, long run, java.lang.Object first, java.lang.Object second, int kind) {
        this.kind = kind;
        this.onRun = mainActivity;
        this.run = run;
        this.first = first;
        this.second = second;
    }

    @Override // com.priletro.app.MainActivity.Task
    public final org.json.JSONObject run() throws java.io.IOException, org.json.JSONException {
        switch (this.kind) {
            case 0:
                return com.priletro.app.MainActivity.fetchConversationOptions(this.onRun, this.run, (android.widget.EditText) this.first, (android.widget.EditText) this.second);
            case 1:
                return com.priletro.app.MainActivity.invokeSafety(this.onRun, this.run, (android.widget.EditText) this.first, (android.widget.EditText) this.second);
            // Any kind other than 0 or 1 sends a chat attachment request; this helper takes the
            // long before the activity, and first must be a String and second a JSONObject.
            default:
                return com.priletro.app.MainActivity.sendChatAttachmentRequest(this.run, this.onRun, (java.lang.String) this.first, (org.json.JSONObject) this.second);
        }
    }
}
