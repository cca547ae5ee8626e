// Stand-in for com.google.firebase.FirebaseApp: apps set up by name with their options; initializeApp refuses a
// name in use and getInstance an unknown one (IllegalStateException), as the library does. The only component is
// the push client: get(FirebaseMessaging.class) gives the app's own.
package com.google.firebase;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static final Map<String, FirebaseApp> apps = new HashMap<>();

    private final Context context;
    private final FirebaseOptions options;
    private FirebaseMessaging messaging;

    private FirebaseApp(Context context, FirebaseOptions options) {
        this.context = context;
        this.options = options;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        synchronized (apps) {
            if (apps.containsKey(name)) {
                throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            }
            FirebaseApp app = new FirebaseApp(context.getApplicationContext(), options);
            apps.put(name, app);
            return app;
        }
    }

    public static FirebaseApp getInstance(String name) {
        synchronized (apps) {
            FirebaseApp app = apps.get(name);
            if (app == null) throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
            return app;
        }
    }

    public Context getApplicationContext() {
        return context;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    public synchronized <T> T get(Class<T> type) {
        if (messaging == null) messaging = new FirebaseMessaging(this);
        return type.cast(messaging);
    }
}
