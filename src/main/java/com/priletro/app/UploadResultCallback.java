/*
 * One class that serves two roles. As MainActivity.Done it draws a card image from a JSON result,
 * and as NativeApi.UploadProgress it reports upload progress to a dialog. Each role casts the
 * generic payload and the two views differently, so an instance suits only the role it was built
 * for.
 */
package com.priletro.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UploadResultCallback implements MainActivity.Done, NativeApi.UploadProgress {
    public final MainActivity activity;
    /**
     * Holds a JSONArray[] for the accept role or an AlertDialog for the update role; calling the
     * other method casts to the wrong type and throws ClassCastException.
     */
    public final Object payload;
    public final View view;
    public final View view2;

    public UploadResultCallback(MainActivity mainActivity, Object obj, View view, View view2) {
        this.activity = mainActivity;
        this.payload = obj;
        this.view = view;
        this.view2 = view2;
    }

    @Override
    public void accept(JSONObject jSONObject) {
        JSONArray[] images = (JSONArray[]) this.payload;
        ImageView photoView = (ImageView) this.view;
        LinearLayout toggleRow = (LinearLayout) this.view2;
        MainActivity.accessDrawCard99(this.activity, jSONObject, photoView, toggleRow, images);
    }

    @Override
    public void update(int i) {
        AlertDialog dialog = (AlertDialog) this.payload;
        ProgressBar progressBar = (ProgressBar) this.view;
        TextView label = (TextView) this.view2;
        MainActivity.invokeUploadPhotoProgress315(this.activity, dialog, progressBar, label, i);
    }
}
