/*
 * Runnable that delivers a loaded image result back to NativeImages together with the captured
 * string, long, int and label. Mode decides whether payload is treated as a Bitmap for
 * deliverPhoto or as a JSONObject for deliverAvatar.
 */
package com.priletro.app;

import android.graphics.Bitmap;

import org.json.JSONObject;

public final class ImageTask implements Runnable {
    public final int mode;
    public final NativeImages images;
    public final String text;
    public final long time;
    public final int count;
    public final String label;
    /**
     * Its runtime type must match mode, a Bitmap for 0 and a JSONObject otherwise, or run throws
     * ClassCastException.
     */
    public final Object payload;

    public ImageTask(NativeImages imagesAccess, String str, long j, int i, String str2, Object obj, int i2) {
        this.mode = i2;
        this.images = imagesAccess;
        this.text = str;
        this.time = j;
        this.count = i;
        this.label = str2;
        this.payload = obj;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Bitmap bitmap = (Bitmap) this.payload;
                NativeImages.deliverPhoto(this.images, this.text, this.time, this.count, this.label, bitmap);
                break;
            default:
                JSONObject jSONObject = (JSONObject) this.payload;
                NativeImages.deliverAvatar(this.images, this.text, this.time, this.count, this.label, jSONObject);
                break;
        }
    }
}
