// Stand-in for androidx.core.app.ServiceCompat: startForeground with a foreground-service type (API 29+),
// stopForeground with STOP_FOREGROUND_* flags (1 = remove, 2 = detach).
package androidx.core.app;

import android.app.Notification;
import android.app.Service;
import android.os.Build;

public final class ServiceCompat {
    private ServiceCompat() {}

    public static void startForeground(Service service, int id, Notification notification, int foregroundServiceType) {
        if (Build.VERSION.SDK_INT >= 29) {
            service.startForeground(id, notification, foregroundServiceType);
        } else {
            service.startForeground(id, notification);
        }
    }

    @SuppressWarnings("deprecation")
    public static void stopForeground(Service service, int flags) {
        if (Build.VERSION.SDK_INT >= 24) {
            service.stopForeground(flags);
        } else {
            service.stopForeground((flags & Service.STOP_FOREGROUND_REMOVE) != 0);
        }
    }
}
