package com.galrirel.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import app.bridge.NotifyHelper;

/**
 * Foreground service (type dataSync) that keeps the app process up for background sync while the
 * page has armed it (keepAlive, pref "sync_armed"). Action "stop" ends it; a start that finds the
 * pref off (for example from SyncWatchdog's alarm) stops again right away; an armed start tells the
 * page to sync (MainActivity.dispatchOnlineSync("bg")).
 */
public final class SyncService extends Service {
    public static final int NOTIFICATION_ID = 8203;

    /** Starts the service in the foreground only when sync_armed is set; failures are logged. */
    public static void startIfArmed(Context ctx) {
        try {
            if (!App.getPrefs(ctx).getBoolean("sync_armed", false)) return;
            ContextCompat.startForegroundService(ctx, new Intent(ctx, SyncService.class));
        } catch (Throwable t) {
            Log.w("SecXApp", "sync start", t);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "stop".equals(intent.getAction())) {
            stopNow();
            return START_NOT_STICKY;
        }
        try {
            // Foreground first: a foreground-service start must be answered even when it then stops.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, NotifyHelper.buildServiceNotification(this),
                    Build.VERSION.SDK_INT >= 29 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
        } catch (Throwable t) {
            Log.w("SecXApp", "sync startForeground", t);
            stopSelf();
            return START_NOT_STICKY;
        }
        boolean armed = false;
        try {
            armed = App.getPrefs(this).getBoolean("sync_armed", false);
        } catch (Throwable ignored) {
        }
        if (!armed) {
            stopNow();
            return START_NOT_STICKY;
        }
        MainActivity.dispatchOnlineSync("bg");
        return START_STICKY;
    }

    public final void stopNow() {
        try {
            ServiceCompat.stopForeground(this, STOP_FOREGROUND_REMOVE);
        } catch (Throwable ignored) {
        }
        stopSelf();
    }
}
