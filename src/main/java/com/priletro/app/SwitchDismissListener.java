/*
 * Frees media tied to a dialog when the dialog is dismissed, choosing the release by kind. Kind 0
 * hands an ImageView and its Bitmap to releaseImage. Any other kind hands a MediaPlayer and a
 * MemorySource to releasePlayer.
 */
package com.priletro.app;

public final class SwitchDismissListener implements android.content.DialogInterface.OnDismissListener {
    public final int kind;
    public final java.lang.Object first;
    public final java.lang.Object second;

    /**
     * The objects must match kind: for 0, an ImageView and a Bitmap; otherwise a MediaPlayer and a
     * SavedMedia.MemorySource, or onDismiss fails with a ClassCastException.
     */
    public SwitchDismissListener(java.lang.Object obj, java.lang.Object obj2, int kind) {
        this.kind = kind;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final void onDismiss(android.content.DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                java.lang.Object obj = this.second;
                com.priletro.app.SavedMedia.releaseImage((android.widget.ImageView) this.first, (android.graphics.Bitmap) obj, dialogInterface);
                return;
            default:
                java.lang.Object obj2 = this.second;
                com.priletro.app.SavedMedia.releasePlayer((android.media.MediaPlayer) this.first, (com.priletro.app.SavedMedia.MemorySource) obj2, dialogInterface);
                return;
        }
    }
}
