// Stand-in for androidx.core.app.NotificationManagerCompat (constructed with the Context instead of from(Context)):
// a() = areNotificationsEnabled, b(tag, id) = cancel, d(tag, id, notification) = notify; all on the framework
// NotificationManager.
package q;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class U_2 {
    final Context context;
    final NotificationManager manager;

    public U_2(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public boolean a() {
        return manager.areNotificationsEnabled();
    }

    public void b(String tag, int id) {
        manager.cancel(tag, id);
    }

    public void d(String tag, int id, Notification notification) {
        manager.notify(tag, id, notification);
    }
}
