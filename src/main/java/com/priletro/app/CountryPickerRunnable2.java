/*
 * Defers a call to MainActivity.onCountryChanged and keeps the picker, item array, checked-state
 * array, autocomplete view and adapter together until it runs.
 */
package com.priletro.app;

import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

public final class CountryPickerRunnable2 implements Runnable {
    /**
     * The array reference is stored, not copied, so any entries changed after construction are
     * what onCountryChanged receives.
     */
    public final boolean[] checked;

    public final MainActivity activity;

    public final ArrayAdapter adapter;

    public final MainActivity.SignupCountryPicker picker;

    public final AutoCompleteTextView view;

    public final String[] items;

    public CountryPickerRunnable2(MainActivity activity, MainActivity.SignupCountryPicker picker, String[] items, boolean[] checked, final AutoCompleteTextView view, ArrayAdapter adapter) {
        this.activity = activity;
        this.picker = picker;
        this.items = items;
        this.checked = checked;
        this.view = view;
        this.adapter = adapter;
    }

    @Override public void run() {
        MainActivity.onCountryChanged(activity, picker, items, checked, view, adapter);
    }
}
