/*
 * Shares the device location for a set time from a foreground service and reports each state
 * change as JSON to the page of the live MainActivity. onStartCommand starts the notification,
 * records recipient and time window in static fields, schedules a timeout on the main-thread
 * handler, checks permission and providers, seeds with a recent last-known fix and requests GPS
 * and network updates. Location callbacks go through deliverLocation, which updates the static fix
 * fields and pushes "started" or "update"; timeout, a "stop" intent, missing permission or lost
 * providers push "stopped" or "denied" and end in stopTracking. Binding is not supported.
 */
package com.galrirel.app;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * Foreground service that shares the device's location for a limited time
 * and pushes each fix to the web page of the running app.
 */
public class LiveLocationService extends Service implements LocationListener {

    /**
     * Static and volatile so other threads can read the sharing state and last fix without
     * binding; this service writes them only on the main thread.
     */
    public static volatile boolean isSharing;
    public static volatile String recipientId = "";
    public static volatile long startTimeMillis;
    public static volatile long endTimeMillis;
    public static volatile boolean hasFix;
    public static volatile double latitude;
    public static volatile double longitude;
    public static volatile float accuracy;
    public static volatile long lastFixTimeMillis;

    /**
     * Null until onStartCommand gets the system service, which is why stopTracking and onDestroy
     * check it first.
     */
    public LocationManager lm;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Makes sure "started" is pushed at most once per session; each start command resets it.
     */
    public boolean startedNotified = false;

    /**
     * Keeps the fix with the newest getTime across the three providers; a provider that returns
     * null or throws, e.g. without permission, is skipped, and null comes back if none has a fix.
     */
    public static Location getBestLastKnownLocation(LocationManager lm) {
        String[] providers = {"gps", "network", "passive"};
        Location best = null;
        for (String p : providers) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (Throwable ignored) {}
        }
        return best;
    }

    /**
     * Clears isSharing before pushing so any fix that arrives late is dropped by deliverLocation.
     */
    public final Runnable timeoutRunnable = new Runnable() {
        @Override public void run() {
            isSharing = false;
            pushLocationToWeb(buildStateJson("stopped"));
            stopTracking();
        }
    };

    @Override public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after a restart under START_STICKY, is treated like "stop"; "stopped"
        // is pushed only if sharing was active, so repeated stops send nothing.
        if (intent == null || "stop".equals(intent.getAction())) {
            boolean wasSharing = isSharing;
            isSharing = false;
            if (wasSharing) pushLocationToWeb(buildStateJson("stopped"));
            stopTracking();
            return START_NOT_STICKY;
        }

        try {
            // Foreground mode starts before any other work, with notification id 79 and the
            // location type on API 29+; if it fails, "denied" is pushed and the service stops.
            ServiceCompat.startForeground(this, 79, buildForegroundNotification(),
                Build.VERSION.SDK_INT >= 29 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
        } catch (Throwable e) {
            Log.w("SecXApp", "live loc startForeground", e);
            isSharing = false;
            pushLocationToWeb(buildStateJson("denied"));
            stopSelf();
            return START_NOT_STICKY;
        }

        // The duration is in seconds: missing, 0 or negative becomes 3600 (one hour), and e.g. 900
        // gives a timeout and end time 900000 ms after start.
        long durationSec = intent.getLongExtra("duration", 0);
        if (durationSec <= 0) durationSec = 3600;

        recipientId = intent.getStringExtra("to") == null ? "" : intent.getStringExtra("to");
        startTimeMillis = System.currentTimeMillis();
        endTimeMillis = startTimeMillis + durationSec * 1000L;
        startedNotified = false;
        isSharing = true;

        // Removing before posting means a second start replaces the timer instead of adding one
        // more.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, durationSec * 1000L);

        // Fine or coarse permission is enough; only when both are missing is sharing denied.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            isSharing = false;
            pushLocationToWeb(buildStateJson("denied"));
            stopTracking();
            return START_NOT_STICKY;
        }

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            isSharing = false;
            pushLocationToWeb(buildStateJson("denied"));
            stopTracking();
            return START_NOT_STICKY;
        }

        /* Seed with a recent last-known fix, if there is one. */
        try {
            Location last = getBestLastKnownLocation(lm);
            // Only a fix younger than 60000 ms is used, and it is sent with allowStartedState
            // false, so it goes out as "update" and the first live fix can still send "started".
            if (last != null && System.currentTimeMillis() - last.getTime() < 60000) {
                deliverLocation(last, false);
            }
        } catch (Throwable ignored) {}

        // GPS asks for fixes every 5000 ms and network every 10000 ms with no minimum distance,
        // delivered on the main looper. A successful network request returns at once; otherwise
        // the service keeps running only if GPS was requested.
        boolean gpsUpdatesRequested = false;
        try {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, this, Looper.getMainLooper());
                gpsUpdatesRequested = true;
            }
        } catch (Throwable e) { Log.w("SecXApp", "gps updates", e); }
        try {
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, this, Looper.getMainLooper());
                return START_STICKY;
            }
        } catch (Throwable e) { Log.w("SecXApp", "net updates", e); }
        if (!gpsUpdatesRequested) {
            /* No provider delivers updates. */
            isSharing = false;
            pushLocationToWeb(buildStateJson("denied"));
            stopTracking();
            return START_NOT_STICKY;
        }

        return START_STICKY;
    }

    public final Notification buildForegroundNotification() {
        // Distinct request codes 701 and 702 keep the open-app and stop intents apart; the stop
        // action sends the "stop" intent handled at the top of onStartCommand.
        PendingIntent content = PendingIntent.getActivity(this, 701,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 702,
            new Intent(this, LiveLocationService.class).setAction("stop"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "svc_v2");
        nb.mNotification.icon = R.drawable.ic_stat_secx;
        nb.mColor = 0xff01a0fe;
        nb.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength("GalriRel");
        nb.mContentText = NotificationCompat.Builder.limitCharSequenceLength("Sharing live location");
        nb.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        nb.mCategory = Notification.CATEGORY_SERVICE;
        nb.mContentIntent = content;
        nb.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop sharing", stop);
        return nb.build();
    }

    /**
     * Pushes a live-location state object to the page of the running
     * MainActivity. Does nothing if no instance is alive.
     */
    public static void pushLocationToWeb(JSONObject state) {
        // The JSON is spliced into the script as an object literal and given to the first page
        // callback that exists; errors are caught inside the page, and nothing runs without a live
        // MainActivity.
        MainActivity a = MainActivity.activeInstance;
        if (a == null || state == null) return;
        String js = state.toString();
        a.runScriptOnUi("try{if(window.secxLiveLocationUpdate)window.secxLiveLocationUpdate(" + js + ");"
            + "else if(window.onSecXLiveLocationUpdate)window.onSecXLiveLocationUpdate(" + js + ")}catch(e){}");
    }

    public static JSONObject buildStateJson(String stateName) {
        // If building fails, an empty object is returned, so callers never receive null.
        try { return new JSONObject().put("state", stateName); }
        catch (Throwable e) { return new JSONObject(); }
    }

    /**
     * Ignores fixes once sharing has ended. A missing accuracy becomes 0 and a fix time of 0 falls
     * back to now; lat, lng and accuracy appear both at the top level and under "last".
     */
    public final void deliverLocation(Location l, boolean allowStartedState) {
        if (l == null || !isSharing) return;
        latitude = l.getLatitude();
        longitude = l.getLongitude();
        accuracy = l.hasAccuracy() ? l.getAccuracy() : 0;
        lastFixTimeMillis = l.getTime() > 0 ? l.getTime() : System.currentTimeMillis();
        hasFix = true;

        try {
            JSONObject loc = new JSONObject()
                .put("lat", latitude).put("lng", longitude).put("accuracy", accuracy);
            JSONObject state = new JSONObject();
            // E.g. the first live fix after a start gives "started" and sets startedNotified, so
            // every later fix gives "update".
            state.put("state", allowStartedState && !startedNotified ? "started" : "update");
            state.put("last", loc);
            state.put("lat", latitude).put("lng", longitude)
                .put("accuracy", accuracy).put("ts", lastFixTimeMillis);
            if (allowStartedState) startedNotified = true;
            pushLocationToWeb(state);
        } catch (Throwable e) { Log.w("SecXApp", "live loc deliver", e); }
    }

    @Override
    public final void onLocationChanged(Location location) {
        deliverLocation(location, true);
    }

    @Override public final void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public final void onProviderDisabled(String provider) {
        try {
            // Sharing stops only when neither GPS nor network is still enabled; disabling one
            // while the other remains has no effect.
            boolean anyEnabled = lm != null
                && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            if (isSharing && !anyEnabled) {
                isSharing = false;
                pushLocationToWeb(buildStateJson("denied"));
                stopTracking();
            }
        } catch (Throwable ignored) {}
    }

    @Override public final void onProviderEnabled(String provider) {}

    /**
     * Cancels the timeout, removes location updates and the notification, then stops the service;
     * every step is guarded so one failure does not block the rest.
     */
    public final void stopTracking() {
        handler.removeCallbacks(timeoutRunnable);
        try { if (lm != null) lm.removeUpdates(this); } catch (Throwable ignored) {}
        try { ServiceCompat.stopForeground(this, Service.STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
        stopSelf();
    }

    @Override
    public final void onDestroy() {
        // Clears sharing and releases the timer and updates, but pushes no state to the page.
        isSharing = false;
        handler.removeCallbacks(timeoutRunnable);
        try { if (lm != null) lm.removeUpdates(this); } catch (Throwable ignored) {}
        super.onDestroy();
    }
}
