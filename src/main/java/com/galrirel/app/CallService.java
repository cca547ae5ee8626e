package com.galrirel.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import app.bridge.NetUtil;
import app.bridge.NotifyHelper;
import app.bridge.ReplyQueue;
import app.bridge.ToneSettings;
import app.bridge.ToneUtils;
import app.dispatch.TaskRunnable;

/**
 * Rings for one incoming call as a foreground service, and owns the call notifications: the
 * ringing one (id 77, channel "call_v1", full-screen intent to IncomingCallActivity, Decline and
 * Accept) and the in-call one (id 78, channel "svc_v2", with Hang up).
 */
public class CallService extends Service {
    public static final int RING_ID = 77;
    public static final int ONGOING_ID = 78;
    public static final String CHANNEL = "call_v1";
    /** Delay of the REPLY_RETRY broadcast that resends a decline kept while offline. */
    public static final long RETRY_DELAY_MS = 60_000L;

    /** Id of the ringing call; "" when idle, never null. */
    public static volatile String currentCallId = "";
    /** Data of the ringing call; null when idle. */
    public static volatile Map<String, String> pendingCallData;
    /** Id of the answered call. It outlives the ringing, so the in-call notice can use it; "" once it ends. */
    public static volatile String lastCallId = "";
    /** Start time of the shown in-call notice; 0 when none. */
    public static volatile long ongoingSince;

    /** The value under key as a String; a null map, a missing key and "null" all give "". */
    public static String getMapValue(String key, Map map) {
        return ToneUtils.getMapValue(key, map);
    }

    /** Starts ringing for data ({call_id, sender, name, avatar, video "1"/"0"}); no call_id, no ring. */
    public static void startRing(Context ctx, Map<String, String> data) {
        Context app = ctx.getApplicationContext();
        String id = getMapValue("call_id", data);
        if (id.isEmpty()) return;
        String replaced = currentCallId;
        // A new call replaces the one ringing before it, and closes that call's screen.
        stopRinging();
        if (!replaced.isEmpty() && !replaced.equals(id)) closeCallScreen(app, replaced);
        pendingCallData = data;
        currentCallId = id;
        lastCallId = id;
        try {
            ContextCompat.startForegroundService(app, new Intent(app, CallService.class));
        } catch (Throwable e) {
            Log.w("SecXApp", "call fgs start", e);
        }
    }

    /**
     * Ends the ringing of callIdOrNull (null = the current call): stops the tone, clears the
     * state, removes the ringing notification, tells the call screen and stops the service. An id
     * that is not the current call changes nothing.
     */
    public static void stopCall(Context ctx, String callIdOrNull) {
        String current = currentCallId;
        if (callIdOrNull != null && !callIdOrNull.equals(current)) return;
        Context app = ctx.getApplicationContext();
        stopRinging();
        currentCallId = "";
        pendingCallData = null;
        // Only answering (null) keeps the id for the in-call notice; a declined or cancelled ring
        // leaves no call for a later Hang up to report.
        if (callIdOrNull != null) lastCallId = "";
        try {
            notificationManager(app).cancel(RING_ID);
        } catch (Throwable ignored) {}
        closeCallScreen(app, current);
        app.stopService(new Intent(app, CallService.class));
    }

    /** Tells the call screen of callId to close (IncomingCallActivity's CALL_UI_END receiver). */
    private static void closeCallScreen(Context app, String callId) {
        app.sendBroadcast(new Intent("com.galrirel.CALL_UI_END")
                .setPackage(app.getPackageName())
                .putExtra("call_id", callId));
    }

    /**
     * The user declines callId: the ringing stops and the server is told off the main thread.
     * When the server cannot be reached the id is kept in "pending_decline" and a REPLY_RETRY
     * broadcast sends it again later (resumePendingDecline).
     */
    public static void endCall(Context ctx, String callId) {
        final Context app = ctx.getApplicationContext();
        final String id = callId == null || callId.isEmpty() ? currentCallId : callId;
        stopCall(app, id.isEmpty() ? null : id);
        if (id.isEmpty()) return;
        NetUtil.executor.execute(new Runnable() {
            @Override public void run() {
                if ("0".equals(sendDecline(app, id))) {
                    App.getPrefs(app).edit().putString("pending_decline", id).apply();
                    ReplyQueue.scheduleRetry(app, RETRY_DELAY_MS);
                }
            }
        });
    }

    /**
     * Sends the kept decline again; any answer from the server clears it. Without a connection
     * it stays kept and another retry is scheduled.
     */
    public static void resumePendingDecline(Context ctx) {
        String id = App.getPrefs(ctx).getString("pending_decline", "");
        if (id.isEmpty()) return;
        if ("0".equals(sendDecline(ctx, id))) {
            ReplyQueue.scheduleRetry(ctx, RETRY_DELAY_MS);
        } else if (id.equals(App.getPrefs(ctx).getString("pending_decline", ""))) {
            App.getPrefs(ctx).edit().remove("pending_decline").apply();
        }
    }

    /** POSTs the decline of id and returns the status ("0" = no connection). */
    public static String sendDecline(Context ctx, String id) {
        Map<String, String> form = new HashMap<>();
        form.put("action", "end");
        form.put("call_id", id);
        form.put("reason", "declined");
        return NetUtil.sendRequest(ctx, "POST", "/inc/call_api.php", form)[0];
    }

    /**
     * Shows the in-call notice (id 78) with Hang up, and stores the call id and start time in
     * "ongoing_call_id" and "ongoing_call_since". The photo is loaded off the caller's thread.
     */
    public static void showOngoingCallNotification(Context ctx, final String name, final String avatar,
                                                   final boolean video) {
        final Context app = ctx.getApplicationContext();
        final String id = currentCallId.isEmpty() ? lastCallId : currentCallId;
        final long since = System.currentTimeMillis();
        ongoingSince = since;
        App.getPrefs(app).edit()
                .putString("ongoing_call_id", id)
                .putLong("ongoing_call_since", since)
                .apply();
        NetUtil.executor.execute(new Runnable() {
            @Override public void run() {
                Bitmap photo = NotifyHelper.loadAvatar(app, avatar, name);
                // A call cleared (or replaced) while the photo loaded is not posted.
                if (ongoingSince != since) return;
                try {
                    notificationManager(app).notify(ONGOING_ID,
                            buildOngoingNotification(app, id, name, photo, video, since));
                } catch (SecurityException ignored) {}
            }
        });
    }

    /** Removes the in-call notice and its two prefs; the call is over. */
    public static void clearOngoingCall(Context ctx) {
        ongoingSince = 0L;
        lastCallId = "";
        try {
            notificationManager(ctx).cancel(ONGOING_ID);
        } catch (Throwable ignored) {}
        App.getPrefs(ctx).edit()
                .remove("ongoing_call_id")
                .remove("ongoing_call_since")
                .apply();
    }

    /** The intent that answers the call in MainActivity (ring notification Accept, call screen Accept). */
    public static Intent answerIntent(Context ctx, String callId, String from, boolean video) {
        return new Intent(ctx, MainActivity.class)
                .setAction("com.galrirel.ANSWER")
                .putExtra("call_id", callId)
                .putExtra("from", from)
                .putExtra("video", video)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /** The ringing notification for data; avatar may be null. */
    public static Notification buildNotification(Context ctx, Map data, Bitmap avatar) {
        String id = getMapValue("call_id", data);
        String sender = getMapValue("sender", data);
        if (sender.isEmpty()) sender = getMapValue("from", data);
        String name = getMapValue("name", data);
        if (name.isEmpty()) name = sender.isEmpty() ? "GalriRel" : "+" + sender;
        boolean video = "1".equals(getMapValue("video", data));
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        Intent screen = new Intent(ctx, IncomingCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent full = PendingIntent.getActivity(ctx, 770, screen, flags);
        Intent decline = new Intent(ctx, ActionReceiver.class)
                .setAction("com.galrirel.DECLINE")
                .putExtra("call_id", id);
        PendingIntent declinePi = PendingIntent.getBroadcast(ctx, 771, decline, flags);
        PendingIntent answerPi = PendingIntent.getActivity(ctx, 772, answerIntent(ctx, id, sender, video), flags);

        Notification.Builder b = builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_secx)
                .setContentTitle(name)
                .setContentText("GalriRel " + (video ? "video" : "voice") + " call")
                .setCategory(Notification.CATEGORY_CALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(full)
                .setFullScreenIntent(full, true)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(ctx, R.drawable.ic_call_decline), "Decline", declinePi).build())
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(ctx, video ? R.drawable.ic_call_accept_video : R.drawable.ic_call_accept_voice), "Accept", answerPi).build());
        if (avatar != null) b.setLargeIcon(avatar);
        return b.build();
    }

    /** The in-call notice: a running timer since `since` and a Hang up action. */
    public static Notification buildOngoingNotification(Context ctx, String id, String name, Bitmap photo,
                                                        boolean video, long since) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent hangup = new Intent(ctx, ActionReceiver.class).setAction("com.galrirel.HANGUP");
        if (!id.isEmpty()) hangup.putExtra("call_id", id);
        PendingIntent hangupPi = PendingIntent.getBroadcast(ctx, 781, hangup, flags);
        Intent open = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPi = PendingIntent.getActivity(ctx, 780, open, flags);
        // The quiet service channel: the notice must not pop up over the call itself.
        Notification.Builder b = builder(ctx, "svc_v2")
                .setSmallIcon(R.drawable.ic_stat_secx)
                .setContentTitle(name == null || name.isEmpty() ? "GalriRel" : name)
                .setContentText("GalriRel " + (video ? "video" : "voice") + " call")
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setWhen(since)
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setContentIntent(openPi)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(ctx, R.drawable.ic_call_decline), "Hang up", hangupPi).build());
        if (photo != null) b.setLargeIcon(photo);
        return b.build();
    }

    public static Notification.Builder builder(Context ctx, String channel) {
        return Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, channel)
                : new Notification.Builder(ctx);
    }

    public static NotificationManager notificationManager(Context ctx) {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Stops the ring tone and its vibration. */
    public static void stopRinging() {
        synchronized (ToneUtils.class) {
            MediaPlayer p = ToneUtils.player;
            if (p != null) {
                try { p.release(); } catch (Throwable ignored) {}
                ToneUtils.player = null;
            }
        }
        try {
            if (ToneUtils.vibrator != null) ToneUtils.vibrator.cancel();
        } catch (Throwable ignored) {}
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Map<String, String> data = pendingCallData;
        String id = currentCallId;
        // Started with startForegroundService, so it goes to the foreground even when the call
        // already ended, and then stops.
        Notification n = buildNotification(this, data == null ? new HashMap<String, String>() : data, null);
        try {
            ServiceCompat.startForeground(this, RING_ID, n,
                    Build.VERSION.SDK_INT >= 29 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL : 0);
        } catch (Throwable e) {
            Log.w("SecXApp", "call startForeground", e);
        }
        if (data == null || id.isEmpty()) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Reposts the notification with the caller's photo while the call still rings.
        NetUtil.executor.execute(new TaskRunnable(this, 24, data));
        NetUtil.executor.execute(new RingTask(this, data, id));
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        try { ServiceCompat.stopForeground(this, STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    /** Loads the "call" tone settings and plays them on a loop while callId still rings. */
    public static final class RingTask implements Runnable {
        public final Context ctx;
        public final Map<String, String> data;
        public final String callId;

        public RingTask(Context ctx, Map<String, String> data, String callId) {
            this.ctx = ctx;
            this.data = data;
            this.callId = callId;
        }

        @Override public void run() {
            ToneSettings settings = ToneUtils.loadToneSettings(ctx, data, "call", false);
            if (!callId.equals(currentCallId)) return;
            ToneUtils.startPlaying(ctx, settings);
            synchronized (ToneUtils.class) {
                if (ToneUtils.player != null) ToneUtils.player.setLooping(true);
            }
            // The call may have ended while the tone started.
            if (!callId.equals(currentCallId)) stopRinging();
        }
    }
}
