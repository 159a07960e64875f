package com.zensadex.beaconstac.interfaces;

import android.app.Notification;

/**
 * This is an optional callback that can be used to get called right before a notification is posted to the notification bar.
 * <p>
 * This method gives the integrator a chance to specify a custom layout for your notification, or you can use it to specify the 'ticker text' for the notification, which is a short string that appears in the status bar when the notification first arrives.
 */

public interface BeaconstacNotification {

    /**
     * Customisation of notification parameters such as smallIcon, largeIcon, vibration patter etc.
     *
     * @param notification the notification builder
     */
    void notificationTrigger(Notification.Builder notification);
}
