/*
 * Runs one Robolectric test as a console program: main runs the start test through JUnitCore and
 * turns its outcome into the exit code. The test builds the launch intent from the manifest and
 * the system properties, brings the activity up and drains the main looper, then prints what it
 * finds. findWebView locates the page view, interfaceNames reads the registered bridge names by
 * reflection, and the prefs, the stub server's recorded requests and the notification manager's
 * shadow supply the rest. The only wait is for the start-up sync, bounded at 10 s, and a timeout
 * there is printed rather than failing the run.
 */
package com.galrirel.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Map;

import stubserver.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host, Robolectric: starts the server stand-in on 127.0.0.1 and points the app at it,
 * resolves the launcher activity from the manifest, starts it (optionally with an intent action and data URI:
 * {@code -Dapp.action=... -Dapp.data=...}) and prints what the device then shows and what the start synced with
 * the server. Run with {@code mvn -q test-compile exec:java}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        // Set before JUnitCore runs, because Robolectric reads this property when it prepares its
        // sandbox for the test class.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure f : result.getFailures()) {
            System.out.println("start failed: " + f.getTrace());
        }
        // Exit code 0 when the test passed and 1 otherwise; System.exit also ends the JVM while
        // threads started during the run are still alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AppServer server = TestSupport.startServer();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ctx.getPackageName());
        // The first launcher match is used; when the manifest declares none, get(0) throws and the
        // test fails.
        ResolveInfo info = ctx.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // For an activity-alias, targetActivity names the real class, which Class.forName needs; a
        // plain activity has targetActivity null and its own name is used.
        String name = info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity : info.activityInfo.name;
        Intent intent = new Intent(ctx, Class.forName(name));
        String action = System.getProperty("app.action");
        String data = System.getProperty("app.data");
        // An explicit app.action wins; otherwise a data URI implies ACTION_VIEW, and with neither
        // the launch is a plain ACTION_MAIN. For example, only -Dapp.data=x gives ACTION_VIEW with
        // data x.
        intent.setAction(action != null && !action.isEmpty() ? action
                : data != null && !data.isEmpty() ? Intent.ACTION_VIEW : Intent.ACTION_MAIN);
        if (data != null && !data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup().get();
        // Drains work the start posted to the main looper, so the loaded URL and window flags
        // below reflect it.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("activity: " + activity.getClass().getName());
        WebView webView = findWebView(activity.getWindow().getDecorView());
        if (webView != null) {
            ShadowWebView shadow = shadowOf(webView);
            System.out.println("webview loaded: " + shadow.getLastLoadedUrl());
            System.out.println("javascript interfaces: " + interfaceNames(shadow));
        } else {
            System.out.println("webview: none");
        }
        // FLAG_SECURE is one bit in the window's flags; the mask makes the check true only when
        // that bit is set.
        boolean secure = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        System.out.println("FLAG_SECURE: " + secure);
        SharedPreferences prefs = App.getPrefs(ctx);
        try {
            // Waits until both a push registration reached the server and block_ss is stored. A
            // timeout surfaces as an AssertionError, caught here so the rest of the report still
            // prints.
            TestSupport.waitFor(() -> !server.pushRegistrations.isEmpty() && prefs.contains("block_ss"), 10000);
        } catch (AssertionError e) {
            System.out.println("server: the start-up sync did not finish in 10 s");
        }
        System.out.println("server requests: " + server.requests);
        // The defaults (block_ss true, blank_rec false) are what gets printed when the sync never
        // stored those keys.
        System.out.println("settings applied: block_ss=" + prefs.getBoolean("block_ss", true)
                + " blank_rec=" + prefs.getBoolean("blank_rec", false) + "; push token registered: "
                + (server.pushRegistrations.isEmpty() ? "none" : server.pushRegistrations.get(0).get("token")));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        StringBuilder channels = new StringBuilder();
        for (Object c : shadowOf(nm).getNotificationChannels()) {
            // The separator is added only before the second and later ids, so one channel prints
            // as just its id.
            channels.append(channels.length() == 0 ? "" : ", ").append(((NotificationChannel) c).getId());
        }
        System.out.println("notification channels: " + channels);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: [" + n.getChannelId() + "] "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /**
     * Depth-first search over the view tree; the first WebView in child order wins, and null means
     * the window holds none.
     */
    private static WebView findWebView(android.view.View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /**
     * Walks the shadow's class and its superclasses for the first Map field whose name contains
     * "javascriptinterface", and returns its keys sorted in a TreeSet. When no such field exists
     * the method returns "?" instead of failing.
     */
    private static Object interfaceNames(ShadowWebView shadow) throws Exception {
        for (Class<?> c = shadow.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Map.class.isAssignableFrom(f.getType()) && f.getName().toLowerCase().contains("javascriptinterface")) {
                    f.setAccessible(true);
                    return new java.util.TreeSet<>(((Map<?, ?>) f.get(shadow)).keySet());
                }
            }
        }
        return "?";
    }
}
