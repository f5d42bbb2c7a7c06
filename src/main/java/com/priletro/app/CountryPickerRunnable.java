/*
 * Defers loading cities for the signup country picker, carrying the activity, input field, time,
 * names, picker and adapter. Each constructor fixes the mode and fills extra with a different
 * type, and run uses the mode to know how to cast it.
 */
package com.priletro.app;

import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.io.Serializable;
import java.util.ArrayList;

public final class CountryPickerRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final AutoCompleteTextView input;
    /**
     * Passed through unchanged to whichever loader runs.
     */
    public final long time;
    public final String name;
    public final MainActivity.SignupCountryPicker picker;
    public final String country;
    public final ArrayAdapter adapter;
    public final Serializable extra;

    public CountryPickerRunnable(MainActivity mainActivity, AutoCompleteTextView autoCompleteTextView, long time, String name, MainActivity.SignupCountryPicker signupCountryPicker, String country, ArrayAdapter arrayAdapter, ArrayList arrayList) {
        // Mode 0 keeps an ArrayList in extra; loadCities receives it with the other fields in the
        // same order as this constructor's parameters.
        this.mode = 0;
        this.activity = mainActivity;
        this.input = autoCompleteTextView;
        this.time = time;
        this.name = name;
        this.picker = signupCountryPicker;
        this.country = country;
        this.adapter = arrayAdapter;
        this.extra = arrayList;
    }

    public CountryPickerRunnable(MainActivity mainActivity, String name, AutoCompleteTextView autoCompleteTextView, long time, String country, MainActivity.SignupCountryPicker signupCountryPicker, String value, ArrayAdapter arrayAdapter) {
        // Mode 1 stores a String in extra; run passes it to accessLoadSignupCities82 after country
        // and picker, matching this constructor's parameter order.
        this.mode = 1;
        this.activity = mainActivity;
        this.name = name;
        this.input = autoCompleteTextView;
        this.time = time;
        this.country = country;
        this.picker = signupCountryPicker;
        this.extra = value;
        this.adapter = arrayAdapter;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.loadCities(this.activity, this.input, this.time, this.name, this.picker, this.country, this.adapter, (ArrayList) this.extra);
                return;
            default:
                MainActivity.accessLoadSignupCities82(this.activity, this.name, this.input, this.time, this.country, this.picker, (String) this.extra, this.adapter);
                return;
        }
    }
}
