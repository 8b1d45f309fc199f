/*
 * Stand-in for the device's notification service as the device hands it out for
 * NOTIFICATION_SERVICE: it posts through the platform's NotificationManager.
 */
package com.amazon.device.notification;

import android.app.Notification;
import android.app.NotificationManager;

public class AmazonNotificationManager {
    private final NotificationManager mPlatform;

    public AmazonNotificationManager(NotificationManager platform) {
        mPlatform = platform;
    }

    public void notify(int id, Notification notification) {
        mPlatform.notify(id, notification);
    }
}
