package com.galrirel.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.bridge.NetUtil;
import app.dispatch.TaskRunnable;
import tasks.ContextTask;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application object: shared preferences, the resumed flag, notification channels, the push
 * token and the WebView pre-warm at process start.
 */
public class App extends Application {
    /** True while MainActivity is resumed (written in its onResume / onPause). */
    public static volatile boolean started;

    /** Every part of the app reads and writes the same "secx" preferences file. */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("secx", Context.MODE_PRIVATE);
    }

    /** versionName from the package info; "" when it cannot be read. */
    public static String getAppVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Reads the push token and keeps it in pref fcm_token, where the bridge reads it. The token
     * comes from the push configuration the server's settings set (pref fb_override), else from the
     * default one. A new token clears fcm_sent so NetUtil.startOnce registers it again; a failure
     * is kept in fcm_error. Blocking: call it off the main thread.
     */
    public static void refreshPushToken(Context context) {
        SharedPreferences prefs = getPrefs(context);
        try {
            String token = pushClient(context, prefs).getToken();
            if (token != null && !token.isEmpty()) {
                SharedPreferences.Editor edit = prefs.edit().putString("fcm_error", "");
                if (!token.equals(prefs.getString("fcm_token", ""))) {
                    edit.putString("fcm_token", token).putString("fcm_sent", "");
                }
                edit.apply();
            }
        } catch (Throwable t) {
            Log.w("TalklyApp", "push token", t);
            prefs.edit().putString("fcm_error", t.getClass().getSimpleName() + ": " + t.getMessage()).apply();
        }
    }

    /**
     * The push client: the default one while pref fb_override is "", else the client of an app set
     * up with the override's app_id, api_key, sender_id and project_id. The app is named by the
     * override itself, so a changed override sets up an app of its own.
     */
    private static synchronized FirebaseMessaging pushClient(Context context, SharedPreferences prefs)
            throws JSONException {
        String override = prefs.getString("fb_override", "");
        if (override.isEmpty()) {
            return FirebaseMessaging.getInstance();
        }
        FirebaseApp push;
        try {
            push = FirebaseApp.getInstance(override);
        } catch (IllegalStateException notYetSetUp) {
            JSONObject o = new JSONObject(override);
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(o.optString("app_id"))
                    .setApiKey(o.optString("api_key"))
                    .setGcmSenderId(o.optString("sender_id"))
                    .setProjectId(o.optString("project_id"))
                    .build();
            push = FirebaseApp.initializeApp(context, options, override);
        }
        return push.get(FirebaseMessaging.class);
    }

    /**
     * Creates every channel the app posts on. Channels exist from API 26; creating an existing
     * channel again only updates its name.
     */
    public static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // Message-type channels make no sound of their own: the tones are played by ToneUtils.
        nm.createNotificationChannel(quietChannel("msg_v3", "Messages", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(quietChannel("react_v1", "Reactions", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(quietChannel("capture_v1", "Screenshot alerts", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(quietChannel("social_v1", "Community", NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(quietChannel("secure_v1", "Security", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(quietChannel("remind_v1", "Reminders", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(quietChannel("missed_v1", "Missed calls", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(quietChannel("call_v1", "Incoming calls", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(quietChannel("backup_v1", "Backup and restore", NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(quietChannel("upload_v1", "Uploads", NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(quietChannel("svc_v2", "Background services", NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(quietChannel("media_v1", "Media playback", NotificationManager.IMPORTANCE_LOW));
    }

    private static NotificationChannel quietChannel(String id, String name, int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setSound(null, null);
        channel.enableLights(true);
        return channel;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            createChannels(this);
        } catch (Throwable t) {
            Log.w("TalklyApp", "channels", t);
        }
        NetUtil.executor.execute(new ContextTask(this, 3));
        // The pre-warm runs on the main looper once start-up is done.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new TaskRunnable(this, 22, handler));
    }
}
