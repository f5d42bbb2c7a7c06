/*
 * Background Task that writes a downloaded chat attachment, named by its message id, to the Uri
 * the user chose. The mode is kept as given; 2, the only value its caller passes, writes it.
 */
package com.priletro.app;

import android.net.Uri;

import org.json.JSONObject;

public final class WriteAttachmentTask implements MainActivity.Task {
    public final int mode;
    public final MainActivity activity;
    public final long messageId;
    public final Uri uri;

    public WriteAttachmentTask(MainActivity mainActivity, long messageId, Uri uri, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.messageId = messageId;
        this.uri = uri;
    }

    @Override
    public JSONObject run() throws Exception {
        return MainActivity.writeAttachment(this.activity, this.messageId, this.uri);
    }
}
