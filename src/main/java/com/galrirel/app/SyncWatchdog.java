package com.galrirel.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

/**
 * Periodic check that restarts SyncService while pref "sync_armed" is set. keepAlive calls
 * schedule on both start and stop: armed sets an inexact repeating alarm, otherwise it is
 * cancelled.
 */
public final class SyncWatchdog {
    public static final int REQUEST_CODE = 8206;

    private SyncWatchdog() {
    }

    /** The alarm's target: a start of SyncService, which stops again when not armed. */
    public static PendingIntent pendingIntent(Context ctx) {
        Intent i = new Intent(ctx, SyncService.class);
        int fl = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return Build.VERSION.SDK_INT >= 26
                ? PendingIntent.getForegroundService(ctx, REQUEST_CODE, i, fl)
                : PendingIntent.getService(ctx, REQUEST_CODE, i, fl);
    }

    public static void schedule(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            PendingIntent pi = pendingIntent(ctx);
            if (App.getPrefs(ctx).getBoolean("sync_armed", false)) {
                long every = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
                am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + every, every, pi);
            } else {
                am.cancel(pi);
            }
        } catch (Throwable t) {
            Log.w("SecXApp", "sync watchdog", t);
        }
    }
}
