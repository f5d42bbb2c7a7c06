/*
 * Static helpers that wrap Android notification and ringtone calls in single methods, so callers
 * can build a MessagingStyle conversation and its Person step by step. Most builder helpers return
 * the builder they were given, so their calls can be chained.
 */
package com.priletro.app;

import android.app.Notification;
import android.app.Person;
import android.graphics.drawable.Icon;
import android.media.Ringtone;

public abstract class NotificationFactory {

    public static Notification.MessagingStyle.Message newMessage(String text, long time, Person person) {
        return new Notification.MessagingStyle.Message(text, time, person);
    }

    public static Notification.MessagingStyle disableGroupConversation(Notification.MessagingStyle messagingStyle) {
        return messagingStyle.setGroupConversation(false);
    }

    public static Notification.MessagingStyle newMessagingStyle(Person person) {
        return new Notification.MessagingStyle(person);
    }

    public static Person.Builder newPersonBuilder() {
        return new Person.Builder();
    }

    /**
     * Applies a fixed display name and overwrites any name already set on the builder.
     */
    public static Person.Builder withDefaultName(Person.Builder builder) {
        return builder.setName("Priletro member");
    }

    /**
     * Does nothing and returns immediately.
     */
    public static void noOp() {}

    public static void setPersonIcon(Person.Builder builder, Icon icon) {
        builder.setIcon(icon);
    }

    public static void setRingtoneLooping(Ringtone ringtone) {
        ringtone.setLooping(true);
    }

    public static Person.Builder setPersonImportant(Person.Builder builder) {
        return builder.setImportant(true);
    }
}
