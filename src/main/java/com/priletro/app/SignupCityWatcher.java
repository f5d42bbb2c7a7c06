/*
 * Debounces typing in a city field and asks the activity for matching cities in the chosen
 * country. Each edit cancels the task still waiting in the shared pending slot and posts a new
 * MultiArgRunnable on the debounce handler 250 ms later, so a search starts only after a pause in
 * typing. The one-element arrays are shared with the code that built this watcher, which can set
 * the flag and see the pending task.
 */
package com.priletro.app;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

class SignupCityWatcher implements TextWatcher {
    final MainActivity outer;
    final boolean[] clearingForCountry;
    final MainActivity.SignupCountryPicker country;
    final Runnable[] pending;
    final Handler debounce;
    final AutoCompleteTextView city;
    final ArrayAdapter adapter;
    public SignupCityWatcher(final MainActivity outer, final boolean[] clearingForCountry, final MainActivity.SignupCountryPicker country, final Runnable[] pending, final Handler debounce, final AutoCompleteTextView city, final ArrayAdapter adapter) {
        this.outer = outer;
        this.clearingForCountry = clearingForCountry;
        this.country = country;
        this.pending = pending;
        this.debounce = debounce;
        this.city = city;
        this.adapter = adapter;
    }
    
    /**
     * Static entry that lets other classes in the package reach the private lookup, which passes
     * the text to outer.loadSignupCities.
     */
    public static void loadCitiesForText(final SignupCityWatcher watcher, final MainActivity.SignupCountryPicker signupCountryPicker, final AutoCompleteTextView autoCompleteTextView, final ArrayAdapter arrayAdapter, final String s) {
        watcher.loadCities(signupCountryPicker, autoCompleteTextView, arrayAdapter, s);
    }
    
    private void loadCities(final MainActivity.SignupCountryPicker signupCountryPicker, final AutoCompleteTextView autoCompleteTextView, final ArrayAdapter arrayAdapter, final String s) {
        outer.loadSignupCities(signupCountryPicker, autoCompleteTextView, arrayAdapter, s);
    }
    
    public void afterTextChanged(final Editable editable) {
        // While the shared flag is set, edits start no lookup and leave any pending task in place.
        if (this.clearingForCountry[0]) {
            return;
        }
        // With no country code there is nothing to search in, so no task is posted.
        if (this.outer.signupCountryCodeOrEmpty(this.country).isEmpty()) {
            return;
        }
        final Handler debounce = this.debounce;
        final Runnable runnable = this.pending[0];
        // Example: typing "Pa" and then "Par" 100 ms later removes the first task, so only "Par"
        // is searched, 250 ms after the last key.
        if (runnable != null) {
            debounce.removeCallbacks(runnable);
        }
        // Trimmed so leading or trailing spaces do not change the query.
        final String trim = editable.toString().trim();
        final Runnable[] pending = this.pending;
        final MainActivity.SignupCountryPicker country = this.country;
        final AutoCompleteTextView city = this.city;
        final ArrayAdapter adapter = this.adapter;
        pending[0] = new MultiArgRunnable(this, country, city, adapter, trim, 1);
        this.debounce.postDelayed(this.pending[0], 250L);
    }
    
    public void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
    }
    
    public void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
    }
}
