// Stand-in for androidx.core.app.NotificationManagerCompat (constructed with the Context instead of from(Context)),
// on the framework NotificationManager.
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {
    final Context context;
    final NotificationManager manager;

    public NotificationManagerCompat(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public boolean areNotificationsEnabled() {
        // Calls the framework method directly, which exists only from API 24; the library falls
        // back on its own below that level.
        return manager.areNotificationsEnabled();
    }

    public void cancel(String tag, int id) {
        manager.cancel(tag, id);
    }

    public void notify(String tag, int id, Notification notification) {
        manager.notify(tag, id, notification);
    }
}
