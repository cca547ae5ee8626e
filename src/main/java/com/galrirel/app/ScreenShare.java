package com.galrirel.app;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.ServiceCompat;

import java.io.ByteArrayOutputStream;

import app.bridge.NotifyHelper;
import app.bridge.ScreenShareStopCallback;

/**
 * Foreground service (type mediaProjection) that holds the screen projection granted by the
 * capture consent (MainActivityCallback kind 3: extras "code" and "data"). Action "stop", the
 * projection's own onStop (ScreenShareStopCallback) and onDestroy all end in stopSharing.
 * The projection mirrors the screen onto a virtual display drawn into an ImageReader; its images
 * go to the page as JPEG "frame" events, at most maxFps a second.
 */
public final class ScreenShare extends Service implements ImageReader.OnImageAvailableListener {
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
    /** The capture, under frameLock: display draws into reader, whose images arrive on frames. */
    public VirtualDisplay display;
    public ImageReader reader;
    public HandlerThread frames;
    public int width;
    public int height;
    /** uptimeMillis of the last frame handed to the page, under frameLock. */
    public long lastFrame;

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
            DisplayMetrics dm = getResources().getDisplayMetrics();
            HandlerThread t = new HandlerThread("ScreenShare");
            t.start();
            ImageReader r = ImageReader.newInstance(dm.widthPixels, dm.heightPixels, PixelFormat.RGBA_8888, 2);
            r.setOnImageAvailableListener(this, new Handler(t.getLooper()));
            synchronized (frameLock) {
                width = dm.widthPixels;
                height = dm.heightPixels;
                frames = t;
                reader = r;
                display = p.createVirtualDisplay("ScreenShare", width, height, dm.densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, r.getSurface(), null, null);
            }
            sharing = true;
            MainActivity.sendScreenEvent(width, height, "started", "");
        } catch (Throwable t) {
            Log.w("SecXApp", "screen share start", t);
            fail(String.valueOf(t.getMessage()));
        }
        return START_NOT_STICKY;
    }

    /** Hands the next image to the page unless the last frame went less than 1/maxFps s ago. */
    @Override
    public void onImageAvailable(ImageReader r) {
        String frame = null;
        synchronized (frameLock) {
            Image image = r == reader ? r.acquireNextImage() : null;
            if (image == null) return;
            long now = SystemClock.uptimeMillis();
            if (now - lastFrame >= 1000 / maxFps) {
                lastFrame = now;
                Image.Plane plane = image.getPlanes()[0];
                Bitmap b = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
                b.copyPixelsFromBuffer(plane.getBuffer());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Bitmap.createBitmap(b, 0, 0, width, height).compress(Bitmap.CompressFormat.JPEG, 70, out);
                frame = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            }
            image.close();
        }
        if (frame != null) MainActivity.sendScreenEvent(width, height, "frame", frame);
    }

    /** Reports the error to the page and stops without a "stopped" event. */
    public final void fail(String detail) {
        sharing = false;
        MainActivity.sendScreenEvent(0, 0, "error", detail);
        stopSharing();
    }

    /**
     * Releases the capture and the projection, leaves the foreground. Safe to call more than once: the
     * projection's onStop, triggered by stop() below, comes back here and finds nothing to do;
     * "stopped" is sent only when sharing was on.
     */
    public void stopSharing() {
        boolean was = sharing;
        sharing = false;
        MediaProjection p;
        VirtualDisplay d;
        ImageReader r;
        HandlerThread t;
        synchronized (frameLock) {
            p = projection;
            projection = null;
            d = display;
            display = null;
            r = reader;
            reader = null;
            t = frames;
            frames = null;
        }
        if (d != null) d.release();
        if (r != null) r.close();
        if (t != null) t.quitSafely();
        if (p != null) {
            try {
                p.stop();
            } catch (Throwable ignored) {
            }
        }
        try {
            ServiceCompat.stopForeground(this, STOP_FOREGROUND_REMOVE);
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
