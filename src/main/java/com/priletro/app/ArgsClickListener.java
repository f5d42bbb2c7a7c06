/*
 * Click listener with three captured Object arguments cast per kind: kind 0 calls
 * NativeCalls.toggleCamera with a call State and TextView, and any other kind calls
 * MainActivity.invokeLikeMemberClick124 with a String and JSONObject.
 */
package com.priletro.app;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public final class ArgsClickListener implements View.OnClickListener {
    public final Object second;

    public final Object third;

    public final Object first;

    public final int kind;

    public ArgsClickListener(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override public void onClick(View v) {
        switch (kind) {
            case 0:
                NativeCalls.toggleCamera((NativeCalls) first, (NativeCalls.State) second, (TextView) third, v);
                break;
            default:
                MainActivity.invokeLikeMemberClick124((MainActivity) first, (String) second, (JSONObject) third, v);
                break;
        }
    }
}
