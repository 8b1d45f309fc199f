/*
 * Stand-in for the device's notification library: a notification builder with the device's
 * notification type (kept in the notification's extras).
 */
package com.amazon.device.notification;

import android.app.Notification;
import android.content.Context;

public class AmazonNotification {
    /** The extra holding the notification's type. */
    public static final String EXTRA_TYPE = "com.amazon.device.notification.type";

    public static class Builder extends Notification.Builder {
        public Builder(Context context) {
            super(context);
        }

        public Builder setType(int type) {
            getExtras().putInt(EXTRA_TYPE, type);
            return this;
        }
    }
}
