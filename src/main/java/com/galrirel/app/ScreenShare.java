package com.galrirel.app;

import X0.ServiceCompat;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.bridge.NotifyHelper;
import app.bridge.ScreenShareStopCallback;

/**
 * Foreground service (type mediaProjection) that holds the screen projection granted by the
 * capture consent (MainActivityCallback kind 3: extras "code" and "data"). Action "stop", the
 * projection's own onStop (ScreenShareStopCallback) and onDestroy all end in stopSharing.
 */
public final class ScreenShare extends Service {
    public static final int NOTIFICATION_ID = 8205;

    /** True while a projection is held; read from the bridge and activity threads. */
    public static volatile boolean sharing;
    /** The running service, or null once it stopped. */
    public static ScreenShare instance;
    /** Frame-rate cap from startScreenShare's cfg.fps, clamped to 2..15 by the caller. */
    public static int maxFps = 10;
    /** Guards frame state shared between threads. */
    public static final Object frameLock = new Object();

    public final Handler handler = new Handler(Looper.getMainLooper());
    public MediaProjection projection;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || "stop".equals(intent.getAction())) {
            stopSharing();
            return START_NOT_STICKY;
        }
        instance = this;
        try {
            // The projection may only be taken once the service is in the foreground.
            Notification n = NotifyHelper.buildSimpleNotification(this, "svc_v2",
                    String.valueOf(getPackageManager().getApplicationLabel(getApplicationInfo())),
                    NotifyHelper.mainPendingIntent(this, NOTIFICATION_ID));
            ServiceCompat.startForeground(this, NOTIFICATION_ID, n,
                    Build.VERSION.SDK_INT >= 29 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0);
        } catch (Throwable t) {
            Log.w("SecXApp", "screen share startForeground", t);
            fail(String.valueOf(t.getMessage()));
            return START_NOT_STICKY;
        }
        try {
            int code = intent.getIntExtra("code", 0);
            Intent data = intent.getParcelableExtra("data");
            MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            MediaProjection p = (mpm == null || data == null) ? null : mpm.getMediaProjection(code, data);
            if (p == null) {
                fail("no projection");
                return START_NOT_STICKY;
            }
            synchronized (frameLock) {
                if (projection != null && projection != p) {
                    try {
                        projection.stop();
                    } catch (Throwable ignored) {
                    }
                }
                projection = p;
            }
            p.registerCallback(new ScreenShareStopCallback(this), handler);
            sharing = true;
        } catch (Throwable t) {
            Log.w("SecXApp", "screen share start", t);
            fail(String.valueOf(t.getMessage()));
        }
        return START_NOT_STICKY;
    }

    /** Reports the error to the page and stops without a "stopped" event. */
    public final void fail(String detail) {
        sharing = false;
        MainActivity.sendScreenEvent(0, 0, "error", detail);
        stopSharing();
    }

    /**
     * Releases the projection and leaves the foreground. Safe to call more than once: the
     * projection's onStop, triggered by stop() below, comes back here and finds nothing to do;
     * "stopped" is sent only when sharing was on.
     */
    public void stopSharing() {
        boolean was = sharing;
        sharing = false;
        MediaProjection p;
        synchronized (frameLock) {
            p = projection;
            projection = null;
        }
        if (p != null) {
            try {
                p.stop();
            } catch (Throwable ignored) {
            }
        }
        try {
            ServiceCompat.stopForeground(this, 1);
        } catch (Throwable ignored) {
        }
        if (instance == this) instance = null;
        stopSelf();
        if (was) MainActivity.sendScreenEvent(0, 0, "stopped", "");
    }

    @Override
    public void onDestroy() {
        if (sharing || projection != null) stopSharing();
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
