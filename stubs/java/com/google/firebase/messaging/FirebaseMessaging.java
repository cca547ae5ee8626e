// Stand-in for com.google.firebase.messaging.FirebaseMessaging: getToken() gives a token made on the device
// (no network), kept in the "firebase_messaging" prefs so it stays the same across starts; a() = blockingGetToken.
// k = the library's static store holder (only read by the glue).
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import support.AnimatedItem;

public class FirebaseMessaging {
    public static AnimatedItem k;

    private static FirebaseMessaging instance;
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public synchronized String getToken() {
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

    public Object a() {
        return getToken();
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
