// Stand-in for androidx.core.content.ContextCompat: checkSelfPermission, startForegroundService, getMainExecutor,
// obtainAndCheckReceiverPermission (the not-exported receiver permission used below API 26) and registerReceiver by API
// level (Api26Impl, Api33Impl).
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Process;

import androidx.core.app.NotificationManagerCompat;

import java.util.concurrent.Executor;

public final class ContextCompat {
    private ContextCompat() {}

    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) throw new NullPointerException("permission must be non-null");
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission: it counts as granted while notifications are
        // enabled.
        if (Build.VERSION.SDK_INT < 33 && "android.permission.POST_NOTIFICATIONS".equals(permission)) {
            return new NotificationManagerCompat(context).areNotificationsEnabled() ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static Executor getMainExecutor(Context context) {
        if (Build.VERSION.SDK_INT >= 28) return context.getMainExecutor();
        final Handler handler = new Handler(context.getMainLooper());
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                if (!handler.post(command)) {
                    throw new java.util.concurrent.RejectedExecutionException(handler + " is shutting down");
                }
            }
        };
    }

    public static String obtainAndCheckReceiverPermission(Context context) {
        // Only builds the permission name; the library also checks that the app holds this
        // permission and throws if it does not.
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }

    /** registerReceiver with flags, API 26-32. */
    public static final class Api26Impl {
        private Api26Impl() {}

        public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter,
                                              String permission, Handler scheduler, int flags) {
            return context.registerReceiver(receiver, filter, permission, scheduler, flags);
        }
    }

    /** registerReceiver with flags, API 33+. */
    public static final class Api33Impl {
        private Api33Impl() {}

        public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter,
                                              String permission, Handler scheduler, int flags) {
            return context.registerReceiver(receiver, filter, permission, scheduler, flags);
        }
    }
}
