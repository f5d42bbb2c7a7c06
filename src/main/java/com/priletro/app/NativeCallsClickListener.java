/*
 * Click listener for call screens that passes the NativeCalls instance, the call State captured at
 * creation and the clicked view to one of five toggle handlers chosen by kind.
 */
package com.priletro.app;

import android.view.View;

public final class NativeCallsClickListener implements View.OnClickListener {
    public final NativeCalls.State state;

    public final NativeCalls calls;

    public final int kind;

    public NativeCallsClickListener(NativeCalls calls, NativeCalls.State state, int kind) {
        this.kind = kind;
        this.calls = calls;
        this.state = state;
    }

    @Override public void onClick(View v) {
        // Cases 0 to 3 cover four control toggles, and kind 4 and any other value go to
        // toggleVideoControlsFromPreview.
        switch (kind) {
            case 0:
                NativeCalls.toggleControlsOnClick(calls, state, v);
                break;
            case 1:
                NativeCalls.toggleVideoControlsOnClick(calls, state, v);
                break;
            case 2:
                NativeCalls.toggleControlsOnTap(calls, state, v);
                break;
            case 3:
                NativeCalls.toggleControlsOnView(calls, state, v);
                break;
            default:
                NativeCalls.toggleVideoControlsFromPreview(calls, state, v);
                break;
        }
    }
}
