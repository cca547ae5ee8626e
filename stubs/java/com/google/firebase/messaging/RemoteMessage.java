// Stand-in for com.google.firebase.messaging.RemoteMessage: bundle = the message extras, data = the cached data
// map (built by the caller), getNotification() = the notification part read from the gcm.n.* keys (or the older
// gcm.notification.* keys) of the extras.
package com.google.firebase.messaging;

import android.os.BaseBundle;
import android.os.Bundle;

import java.util.Map;

public final class RemoteMessage {
    public final BaseBundle bundle;
    public Map<String, String> data;
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    /** Null when the message carries no notification part. */
    public final Notification getNotification() {
        if (notification == null && isNotification(bundle)) {
            notification = new Notification(param(bundle, "title"), param(bundle, "body"));
        }
        return notification;
    }

    private static boolean isNotification(BaseBundle b) {
        return "1".equals(param(b, "e")) || param(b, "title") != null || param(b, "body") != null;
    }

    private static String param(BaseBundle b, String key) {
        String v = b.getString("gcm.n." + key);
        return v != null ? v : b.getString("gcm.notification." + key);
    }

    /** Stand-in for RemoteMessage.Notification. */
    public static final class Notification {
        public final String title;
        public final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }
    }
}
