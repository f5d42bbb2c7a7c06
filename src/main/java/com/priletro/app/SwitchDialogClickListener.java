/*
 * A single dialog button listener that chooses its MainActivity handler by kind: 0 calls
 * invokeOnBlockFromLikesConfirmed and any other value calls openChatFromMatch. Both handlers get the
 * stored JSON object, the dialog and the index of the button that was pressed.
 */
package com.priletro.app;

public final class SwitchDialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final int kind;
    public final com.priletro.app.MainActivity activity;
    public final org.json.JSONObject second;

    public SwitchDialogClickListener(int kind, com.priletro.app.MainActivity mainActivity, org.json.JSONObject jSONObject) {
        this.kind = kind;
        this.activity = mainActivity;
        this.second = jSONObject;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                com.priletro.app.MainActivity.invokeOnBlockFromLikesConfirmed(this.activity, this.second, dialogInterface, which);
                return;
            default:
                com.priletro.app.MainActivity.openChatFromMatch(this.activity, this.second, dialogInterface, which);
                return;
        }
    }
}
