/*
 * Serves two MainActivity callback roles with one captured Uri. run does the work through
 * sendChatAttachmentUpload and may throw IOException, while accept hands a JSON result, with the
 * same Uri, to invokeReadGoogleSignupPhotoResult52.
 */
package com.priletro.app;

import android.net.Uri;

import java.io.IOException;

import org.json.JSONObject;

public final class UriLoadTask implements MainActivity.Done, MainActivity.Task {
    public final MainActivity activity;
    public final Uri uri;

    public UriLoadTask(MainActivity mainActivity, Uri uri) {
        this.activity = mainActivity;
        this.uri = uri;
    }

    @Override
    public void accept(JSONObject jSONObject) {
        MainActivity.invokeReadGoogleSignupPhotoResult52(this.activity, this.uri, jSONObject);
    }

    @Override
    public JSONObject run() throws IOException {
        return MainActivity.sendChatAttachmentUpload(this.activity, this.uri);
    }
}
