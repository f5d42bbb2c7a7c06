/*
 * Dialog click listener that carries a String array and a JSONObject. It passes them, with the
 * activity, the DialogInterface and the clicked index, to invokeMessageOptionsChoice226 for mode 0
 * or to invokeCallEntryOptionsChoice218 for any other mode.
 */
package com.priletro.app;

import android.content.DialogInterface;

import org.json.JSONObject;

public final class ArrayClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final String[] names;
    public final JSONObject json;

    /**
     * The parameter order puts the JSON before the array, while both handlers receive the array
     * first.
     */
    public ArrayClickListener(int i, MainActivity mainActivity, JSONObject json, String[] strArr) {
        this.mode = i;
        this.activity = mainActivity;
        this.names = strArr;
        this.json = json;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                String[] strArr = this.names;
                JSONObject jSONObject = this.json;
                MainActivity.invokeMessageOptionsChoice226(this.activity, strArr, jSONObject, dialogInterface, i);
                break;
            default:
                String[] strArr2 = this.names;
                JSONObject jSONObject2 = this.json;
                MainActivity.invokeCallEntryOptionsChoice218(this.activity, strArr2, jSONObject2, dialogInterface, i);
                break;
        }
    }
}
