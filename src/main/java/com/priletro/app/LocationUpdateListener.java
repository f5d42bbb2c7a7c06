/*
 * Reports each location update to the server and tells the user when a provider is disabled.
 * onLocationChanged hands the work to outer.async with a MainActivityCallback and a JsonDoneCallback. The
 * static methods expose the private upload and toast steps to other classes in the package.
 */
package com.priletro.app;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class LocationUpdateListener implements LocationListener {
    final MainActivity outer;
    public LocationUpdateListener(final MainActivity outer) {
        this.outer = outer;
    }
    
    public static void showLocationToast(final LocationUpdateListener listener, final JSONObject jsonObject) {
        listener.locationUpdated(jsonObject);
    }
    
    public static JSONObject requestLocationUpdate(final LocationUpdateListener listener, final Location location) throws IOException, JSONException {
        return listener.sendLocation(location);
    }
    
    private void locationUpdated(final JSONObject jsonObject) {
        outer.toast("Location updated");
    }
    
    private JSONObject sendLocation(final Location location) throws IOException, JSONException {
        // Sends latitude, longitude and accuracy_m with PUT; an IOException or JSONException from
        // the request reaches the caller.
        return outer.api.request("/me/location", "PUT", MainActivity.obj("latitude", location.getLatitude(), "longitude", location.getLongitude(), "accuracy_m", location.getAccuracy()));
    }
    
    @Override
    public void onLocationChanged(final Location location) {
        outer.async(new MainActivityCallback(this, location, 4), new JsonDoneCallback(1, this));
    }
    
    @Override
    public void onProviderDisabled(final String s) {
        // Only disabling triggers a message; enabling a provider and status changes do nothing.
        outer.toast("Enable location on your Android device");
    }
    
    @Override
    public void onProviderEnabled(final String s) {
    }
    
    @Override
    public void onStatusChanged(final String s, final int n, final Bundle bundle) {
    }
}
