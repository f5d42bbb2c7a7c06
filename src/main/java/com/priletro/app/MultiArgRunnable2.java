/*
 * Holds up to four arguments as Objects, and run() casts them back and calls one of twelve
 * methods across CompactMultiSelect, NativeCalls, CallSdpObserver, a Telecom Connection and MainActivity. kind picks
 * the method, and the meaning of each slot changes with it: kinds 0 to 7 pass source first, while
 * kinds 8 to 11 pass target first. Three constructors fix kind themselves, so their argument types
 * always match the casts in run().
 */
package com.priletro.app;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public final class MultiArgRunnable2 implements Runnable {
    public final Object extra;

    public final Object target;

    public final Object other;

    public final Object source;

    public final int kind;

    /**
     * Used for kinds chosen by the caller, with a MainActivity and Strings; kinds 9 and 11 fit
     * these types, since both cast extra and source to String.
     */
    public MultiArgRunnable2(MainActivity target, String extra, String source, Object other, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
        this.source = source;
        this.other = other;
    }

    /**
     * General form for kinds chosen by the caller, with no type checks; a mismatch shows up only
     * as a ClassCastException when run() executes.
     */
    public MultiArgRunnable2(Object source, Object target, Object extra, Object other, int kind) {
        this.kind = kind;
        this.target = target;
        this.source = source;
        this.extra = extra;
        this.other = other;
    }

    /**
     * Fixes kind at 8, so run() calls accessRenderConversations141 with exactly these types.
     */
    public MultiArgRunnable2(MainActivity target, LinearLayout source, JSONArray extra, EditText other) {
        this.kind = 8;
        this.target = target;
        this.source = source;
        this.extra = extra;
        this.other = other;
    }

    /**
     * Fixes kind at 5 and stores the State in target and the two Strings in extra and other, in
     * the slots that the kind 5 call in run() reads them from.
     */
    public MultiArgRunnable2(NativeCalls source, String extra, NativeCalls.State target, String other) {
        this.kind = 5;
        this.source = source;
        this.extra = extra;
        this.target = target;
        this.other = other;
    }

    /**
     * Fixes kind at 10 for invokeReadGoogleSignupPhotoLoaded50, with the JSONObject in source and
     * the Bitmap in other.
     */
    public MultiArgRunnable2(MainActivity target, JSONObject source, Bitmap other, String extra) {
        this.kind = 10;
        this.target = target;
        this.source = source;
        this.other = other;
        this.extra = extra;
    }

    @Override public void run() {
        // Kinds 6 and 7 cast source to a CallSdpObserver and to the Telecom Connection of
        // PriletroConnectionService, and kind 11 and any unmatched value reach storeDraft, which
        // needs three Strings.
        switch (kind) {
            case 0:
                CompactMultiSelect.applySelection((ArrayList) source, (MainActivity) target, (String) extra, (TextView) other);
                break;
            case 1:
                NativeCalls.applyPendingIncoming((NativeCalls) source, (NativeCalls.State) target, (JSONObject) extra, (TextView) other);
                break;
            case 2:
                NativeCalls.applyPeerName((NativeCalls) source, (NativeCalls.State) target, (String) extra, (TextView) other);
                break;
            case 3:
                NativeCalls.sendRestartSdp((NativeCalls) source, (NativeCalls.State) target, (String) extra, (SessionDescription) other);
                break;
            case 4:
                NativeCalls.applyRestartConfig((NativeCalls) source, (NativeCalls.State) target, (String) extra, (JSONObject) other);
                break;
            case 5:
                NativeCalls.requestRelay((NativeCalls) source, (String) extra, (NativeCalls.State) target, (String) other);
                break;
            case 6:
                ((CallSdpObserver) source).runCreateSuccess((NativeCalls.State) target, (NativeCalls.SDPDone) extra, (SessionDescription) other);
                break;
            case 7:
                // Telecom's audio state change, handled by that connection itself.
                ((Connection) source).onCallAudioStateChanged((CallAudioState) other);
                break;
            case 8:
                MainActivity.accessRenderConversations141((MainActivity) target, (LinearLayout) source, (JSONArray) extra, (EditText) other);
                break;
            case 9:
                MainActivity.handleDeleteAccount((MainActivity) target, (String) extra, (String) source, (AlertDialog) other);
                break;
            case 10:
                MainActivity.invokeReadGoogleSignupPhotoLoaded50((MainActivity) target, (JSONObject) source, (Bitmap) other, (String) extra);
                break;
            default:
                MainActivity.storeDraft((MainActivity) target, (String) extra, (String) source, (String) other);
                break;
        }
    }
}
