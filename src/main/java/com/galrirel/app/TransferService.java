package com.galrirel.app;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import app.bridge.DownloadJob;
import app.bridge.NotifyHelper;
import app.bridge.TransferManager;
import app.bridge.TransferRunnable;
import app.bridge.TransferState;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Foreground data-sync service that runs the queued media downloads and committed uploads of
 * TransferManager on a small pool, and stops once nothing is in flight.
 */
public final class TransferService extends Service {
    /** Transfers handed to the pool and not yet finished, across service instances. */
    public static final AtomicInteger inFlight = new AtomicInteger();

    /** Same id as the request code of the upload notification's content intent. */
    public static final int NOTIFICATION_ID = 8204;

    public final ExecutorService pool = Executors.newFixedThreadPool(3);
    public volatile int lastStartId;
    public volatile boolean destroyed;

    /** Starts the service in the foreground; a failed start is logged, not thrown. */
    public static void launch(MainActivity a) {
        try {
            ContextCompat.startForegroundService(a, new Intent(a, TransferService.class));
        } catch (Throwable t) {
            Log.w("SecXApp", "transfer fgs start", t);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // Every start goes to the foreground first, even when the queue turns out to be empty.
        updateNotification();
        dispatchTransfers();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            destroyed = true;
            pool.shutdown();
        }
        super.onDestroy();
    }

    /** Shows or refreshes the foreground notification with the number of running transfers. */
    public void updateNotification() {
        if (destroyed) return;
        int n = inFlight.get();
        String label = n > 1 ? "Transferring " + n + " files…" : "Transferring file…";
        try {
            Notification notification = NotifyHelper.buildUploadNotification(this, label);
            try {
                int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0;
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type);
            } catch (Throwable e) {
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, 0);
            }
        } catch (Throwable t) {
            Log.w("SecXApp", "transfer startForeground", t);
        }
    }

    /**
     * Hands every queued download and every committed, unfinished upload that is not running to
     * the pool; stops the service when nothing is in flight afterwards.
     */
    public synchronized void dispatchTransfers() {
        if (destroyed) return;
        boolean started = false;
        for (DownloadJob job : TransferManager.downloads.values()) {
            if (job.running || job.cancelled) continue;
            job.running = true;
            inFlight.incrementAndGet();
            pool.execute(new TransferRunnable(this, job, 1));
            started = true;
        }
        for (TransferState s : TransferManager.loadUploads(getApplicationContext()).values()) {
            if (!s.committed || s.running || "done".equals(s.status) || "failed".equals(s.status)) continue;
            s.running = true;
            inFlight.incrementAndGet();
            pool.execute(new TransferRunnable(this, s, 0));
            started = true;
        }
        if (started) updateNotification();
        if (inFlight.get() <= 0) {
            try {
                ServiceCompat.stopForeground(this, STOP_FOREGROUND_REMOVE);
            } catch (Throwable ignored) {
            }
            // Only stops when no newer start is pending; that start dispatches again.
            stopSelf(lastStartId);
        }
    }
}
