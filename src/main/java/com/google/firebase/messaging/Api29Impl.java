/*
 * Thin static wrappers around Android platform calls for notifications, shortcuts, window insets,
 * tracing and foreground services, each passing its arguments straight to one framework method.
 * Every API used here was added in Android 10 (API level 29), so these methods must only run on
 * devices at that level or higher.
 */
package com.google.firebase.messaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Person;
import android.content.LocusId;
import android.content.pm.ShortcutInfo;
import android.graphics.Insets;
import android.os.Trace;
import android.view.WindowInsets;

import com.priletro.app.CallService;

public abstract class Api29Impl {
    public static LocusId newLocusId(String shortcutId) { return new LocusId(shortcutId); }
    public static ShortcutInfo.Builder setLongLived(ShortcutInfo.Builder builder) { return builder.setLongLived(true); }
    public static WindowInsets.Builder newWindowInsetsBuilder() { return new WindowInsets.Builder(); }
    public static void noop() {}
    /**
     * Publishes the value as a trace counter named "RenderWindow", visible in system traces.
     */
    public static void setRenderWindowCounter(long value) { Trace.setCounter("RenderWindow", value); }
    public static void disallowSystemGeneratedContextualActions(Notification.Builder builder) {
        builder.setAllowSystemGeneratedContextualActions(false);
    }
    public static void setLocusId(Notification.Builder builder, LocusId locusId) { builder.setLocusId(locusId); }
    public static void delegateNotificationsToGms(NotificationManager manager) {
        // Lets the com.google.android.gms package post and update notifications on this app's
        // behalf; clearNotificationDelegate undoes this by clearing the delegate.
        manager.setNotificationDelegate("com.google.android.gms");
    }
    public static void setPersons(ShortcutInfo.Builder builder, Person[] persons) { builder.setPersons(persons); }
    public static void setSystemWindowInsets(WindowInsets.Builder builder, Insets systemWindowInsets) {
        builder.setSystemWindowInsets(systemWindowInsets);
    }
    public static void startForeground(CallService service, Notification notification, int foregroundServiceType) {
        // The notification id is fixed at 88001, so every call targets the same foreground
        // notification.
        service.startForeground(88001, notification, foregroundServiceType);
    }
    public static void clearNotificationDelegate(NotificationManager manager) {
        manager.setNotificationDelegate(null);
    }
    public static void setStableInsets(WindowInsets.Builder builder, Insets stableInsets) {
        builder.setStableInsets(stableInsets);
    }
}
