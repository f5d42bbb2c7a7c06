/*
 * Carries up to five arguments as a Runnable and forwards them, by mode, to one of six static
 * handlers. These span profile loading, the signup country picker, and the call restart and
 * peer-name steps in NativeCalls. Every slot is Object and is cast per branch, so each constructor
 * call must place its arguments in the slots its mode reads.
 */
package com.priletro.app;

import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

public final class MultiArgRunnable implements Runnable {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    public MultiArgRunnable(Object first, Object second, Object third, Object fourth, Object fifth, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Mode 0 gives accessLoad5 two layouts plus a Task and Done pair, the interfaces
                // implemented by MainActivityJsonCallback and MainActivityTaskCallback.
                MainActivity.accessLoad5((MainActivity) this.first, (LinearLayout) this.second, (LinearLayout) this.third, (MainActivity.Task) this.fourth, (MainActivity.Done) this.fifth);
                break;
            case 1:
                SignupCityWatcher.loadCitiesForText((SignupCityWatcher) this.first, (MainActivity.SignupCountryPicker) this.second, (AutoCompleteTextView) this.third, (ArrayAdapter) this.fourth, (String) this.fifth);
                break;
            case 2:
                NativeCalls.fetchRestartConfig((NativeCalls) this.first, (String) this.second, (NativeCalls.State) this.third, (String) this.fourth, (RestartConfigCallback) this.fifth);
                break;
            case 3:
                NativeCalls.applyIncomingPeerName((NativeCalls) this.first, (NativeCalls.State) this.second, (JSONObject) this.third, (JSONObject) this.fourth, (TextView) this.fifth);
                break;
            case 4:
                NativeCalls.applyRestartIce((NativeCalls) this.first, (NativeCalls.State) this.second, (String) this.third, (JSONObject) this.fourth, (Runnable) this.fifth);
                break;
            // Any mode above 4 or below 0 ends here. The slots are read out of order, with fifth
            // as the CheckBox and first as the MainActivity, so callers must fill them to match
            // this branch rather than the parameter order of handleGoogleSignupResult.
            default:
                MainActivity.handleGoogleSignupResult((CheckBox) this.fifth, (EditText) this.second, (Spinner) this.third, (MainActivity) this.first, (JSONObject) this.fourth);
                break;
        }
    }
}
