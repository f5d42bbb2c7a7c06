/*
 * Acts as a Done callback for JSON results and as an OnSuccessListener for a token. accept dispatches
 * by mode: 0 shows login info in a TextView, 1 shows a location toast, and others save audio from
 * the JSON. onSuccess ignores mode, treating target as a Context and the value as a String token.
 */
package com.priletro.app;

import android.content.Context;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.tasks.OnSuccessListener;

public final class JsonDoneCallback implements MainActivity.Done, OnSuccessListener<Object> {
    public final int mode;
    public final Object target;

    public JsonDoneCallback(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void accept(JSONObject object) throws JSONException {
        switch (this.mode) {
            case 0:
                MainActivity.invokeShowLoginResult27((TextView) this.target, object);
                return;
            case 1:
                LocationUpdateListener.showLocationToast((LocationUpdateListener) this.target, object);
                return;
            default:
                NativeVoiceNotes.saveAudioFromJson((NativeVoiceNotes) this.target, object);
                return;
        }
    }

    @Override
    public void onSuccess(Object value) {
        // Works only when target is a Context, so an instance built for a JSON mode with a
        // non-Context target fails this cast.
        PushService.storeTokenAndRegister((Context) this.target, (String) value);
    }
}
