package app.bridge;

import android.app.Notification;
import android.content.Context;

public abstract class MediaNotifications {
    // A notification builder on the "media_v1" channel.
    public static Notification.Builder newMediaBuilder(Context ctx) {
        // Notifications posted with this builder need the media_v1 channel to exist.
        return new Notification.Builder(ctx, "media_v1");
    }
}
