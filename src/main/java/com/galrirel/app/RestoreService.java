/*
 * Keeps a restore job visible as a foreground-service notification built from the status string
 * stored under "job_restore" in the "secx" preferences. Each start parses that status and stops at
 * once when it is missing or inactive. Otherwise it calls startForeground with id 8202 and
 * reschedules mTimeout for 60 seconds. A "stop" action, sent by stopFromActivity, detaches the
 * notification and stops the service.
 */
package com.galrirel.app;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.activity.RestoreTimeout;
import androidx.core.app.ServiceCompat;

import app.bridge.JobStatus;
import app.bridge.MediaNotifier;
import app.bridge.NotifyHelper;

/** Foreground service that shows an active restore job. */
public final class RestoreService extends Service {
    /**
     * True only after a successful startForeground, and cleared by the stop action and onDestroy.
     * stopFromActivity sends nothing while it is false.
     */
    public static volatile boolean sRunning;

    /**
     * Sends the "stop" action through startService, so onStartCommand detaches the notification
     * before stopping. Any exception from startService is logged and ignored.
     */
    public static void stopFromActivity(MainActivity a) {
        if (!sRunning) return;
        try {
            a.startService(new Intent(a, RestoreService.class).setAction("stop"));
        } catch (Throwable t) {
            Log.w("SecXApp", "restore fgs stop", t);
        }
    }
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main looper 60000 ms after each start, and removed on stop and in onDestroy,
     * so it does not run after the service is gone.
     */
    public final RestoreTimeout mTimeout = new RestoreTimeout(15, this);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        sRunning = false;
        mHandler.removeCallbacks(mTimeout);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "stop".equals(intent.getAction())) {
            sRunning = false;
            mHandler.removeCallbacks(mTimeout);
            try {
                // STOP_FOREGROUND_DETACH leaves the last notification showing after the service
                // stops. Failures here are ignored.
                ServiceCompat.stopForeground(this, STOP_FOREGROUND_DETACH);
            } catch (Throwable t) {
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        // After a restart with a null intent, the persisted job is shown as plain progress.
        boolean fresh = intent == null;
        JobStatus js = null;
        try {
            String raw = getSharedPreferences("secx", MODE_PRIVATE).getString("job_restore", "");
            if (raw != null && !raw.isEmpty()) {
                JobStatus p = MediaNotifier.parseJobStatus(raw);
                if (p.isActive()) {
                    if (fresh) {
                        p.status = "progress";
                        p.message = "Restoring…";
                        p.path = "";
                        p.label = "";
                    }
                    js = p;
                }
            }
        } catch (Throwable t) {
        }
        if (js == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            Notification n = NotifyHelper.buildBackupNotification(this, true, js);
            try {
                // Android Q and later get the data-sync foreground type. If that call throws,
                // startForeground is retried with type 0.
                int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0;
                ServiceCompat.startForeground(this, 8202, n, type);
            } catch (Throwable e) {
                ServiceCompat.startForeground(this, 8202, n, 0);
            }
        } catch (Throwable t) {
            Log.w("SecXApp", "restore startForeground", t);
            stopSelf();
            return START_NOT_STICKY;
        }
        sRunning = true;
        // Any pending timeout is removed before posting, so repeated starts keep a single
        // 60-second timer counting from the latest start.
        mHandler.removeCallbacks(mTimeout);
        mHandler.postDelayed(mTimeout, 60000);
        // START_STICKY lets the system restart the service with a null intent, which takes the
        // fresh path above.
        return START_STICKY;
    }
}
