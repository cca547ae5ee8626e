// Stand-in for com.google.firebase.messaging.FirebaseMessaging: getToken() gives a token made on the device
// (no network), kept in the "firebase_messaging" prefs so it stays the same across starts.
// The client of a named FirebaseApp (FirebaseApp.get) makes its token from the app's sender id and this install's
// random id (pref "fid"), so each sender gives the install its own token.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final FirebaseApp app;
    private String token;

    /** The client of a named app; null = the default app's. */
    public FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging(null);
        return instance;
    }

    public synchronized String getToken() {
        if (this.app != null) {
            String fid = installId(this.app.getApplicationContext());
            String seed = fid + "/" + this.app.getOptions().getGcmSenderId();
            return fid + ":" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString()
                    .replace("-", "");
        }
        if (token != null) return token;
        Context app = currentApplication();
        SharedPreferences prefs = app == null ? null : app.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        String t = prefs == null ? null : prefs.getString("token", null);
        if (t == null) {
            t = UUID.randomUUID().toString().replace("-", "") + ":local";
            if (prefs != null) prefs.edit().putString("token", t).apply();
        }
        token = t;
        return t;
    }

    synchronized void setToken(String t) {
        token = t;
        Context app = currentApplication();
        if (app != null && t != null) {
            app.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE).edit().putString("token", t).apply();
        }
    }

    public Object blockingGetToken() {
        return getToken();
    }

    private static synchronized String installId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        String fid = prefs.getString("fid", null);
        if (fid == null) {
            fid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("fid", fid).apply();
        }
        return fid;
    }

    /** The application context, as FirebaseApp holds it after its automatic init. */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }
}
