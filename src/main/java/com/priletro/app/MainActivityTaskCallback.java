/*
 * Implements both halves of MainActivity's request cycle in one class: run produces a JSONObject
 * for a request, and accept consumes a response. Both switch on the same mode field, but each
 * numbered case belongs to only one of them. Modes 0 to 4, 6, 8, 12, 15 to 17, 19 and 20 select
 * requests, while 5, 7, 9 to 11, 13, 14, 18, 21, 22 and 24 select handlers.
 */
package com.priletro.app;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivityTaskCallback implements MainActivity.Task, MainActivity.Done {
    public final int mode;
    public final MainActivity activity;

    public MainActivityTaskCallback(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public void accept(JSONObject object) throws JSONException {
        switch (this.mode) {
            case 5:
                MainActivity.invokeRegisterResult85(this.activity, object);
                return;
            case 7:
                MainActivity.invokeProfile(this.activity, object);
                return;
            case 9:
                MainActivity.verificationCheck(this.activity, object);
                return;
            case 10:
                MainActivity.renderSafety(this.activity, object);
                return;
            case 11:
                MainActivity.onProfilePhotoSet(this.activity, object);
                return;
            case 13:
                MainActivity.onCallHistoryDeleted(this.activity, object);
                return;
            case 14:
                MainActivity.invokeEditProfileResult294(this.activity, object);
                return;
            case 18:
                MainActivity.accessLoadLikes120(this.activity, object);
                return;
            case 21:
                MainActivity.loadConversationsDone(this.activity, object);
                return;
            case 22:
                MainActivity.showConversationOptions(this.activity, object);
                return;
            case 24:
                MainActivity.reloadPhotos(this.activity, object);
                return;
            // Every mode without its own case here, including request modes such as 0 and the
            // unused 23, writes a chat attachment result, so calling accept on a request-mode
            // instance runs this handler.
            default:
                MainActivity.invokeWriteChatAttachmentResult180(this.activity, object);
                return;
        }
    }

    @Override
    public JSONObject run() throws Exception {
        switch (this.mode) {
            case 0:
                return MainActivity.bootRequest(this.activity);
            case 1:
                return MainActivity.photosRequest(this.activity);
            case 2:
                return MainActivity.blockedRequest(this.activity);
            case 3:
                return MainActivity.previewPublicProfileRequest(this.activity);
            case 4:
                return MainActivity.notificationsRequest(this.activity);
            case 6:
                return MainActivity.loadProfile(this.activity);
            case 8:
                return MainActivity.verificationRequest(this.activity);
            case 12:
                return MainActivity.fetchSentRequests(this.activity);
            case 15:
                return MainActivity.invokeVerification(this.activity);
            case 16:
                return MainActivity.showLoginRequest(this.activity);
            case 17:
                return MainActivity.loadLikesRequest(this.activity);
            case 19:
                return MainActivity.showActiveSessionsRequest(this.activity);
            case 20:
                return MainActivity.fetchConversations(this.activity);
            // Mode 23 and every handler mode, such as 5 or 24, reach this default and fetch call
            // history if run is called on them.
            default:
                return MainActivity.callHistoryRequest(this.activity);
        }
    }
}
