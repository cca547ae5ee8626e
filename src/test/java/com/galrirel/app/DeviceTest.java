/*
 * Robolectric tests for the device features the page reaches through JsBridge. Each test calls a
 * bridge method, then checks what the app started (activities, services, alarms, dialogs) and the
 * script it evaluated in the WebView to answer the page. setUp starts a fresh AppServer, clears
 * static flags of MainActivity, ScreenShare and LiveLocationService, and launches MainActivity. It
 * then waits for the start-up settings sync and drains the intents that launch queued, so each
 * test sees only what it caused. Permission replies are fed back through the activity-result path.
 * Services are run by hand with ServiceController, using the intents the app tried to start.
 */
package com.galrirel.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.bridge.JsBridge;
import stubserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Location, screen share, background sync, permissions, contacts, clipboard, bars, biometric, voice, settings, prompts. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private AppServer server;
    private Application app;
    /**
     * Used to grant permissions and to take, one at a time, the activities and services the app
     * asked to start.
     */
    private ShadowApplication shadowApp;
    /**
     * Launched once per test in setUp; the bridge field belongs to its WebView.
     */
    private MainActivity activity;
    private JsBridge bridge;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // Static flags shared by the activity and the services are reset, as they outlive one
        // test.
        MainActivity.forceSecure = false;
        MainActivity.activeInstance = null;
        ScreenShare.sharing = false;
        ScreenShare.instance = null;
        LiveLocationService.isSharing = false;
        LiveLocationService.hasFix = false;
        activity = TestSupport.startMain(null);
        // The start-up settings sync writes block_ss: let it land before a test sets its own.
        TestSupport.waitFor(() -> !App.getPrefs(app).getString("web_build_seen", "").isEmpty(), 5000);
        // The same bridge object the page reaches as SecXApp.
        bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("SecXApp");
        // Empties the started-activity and started-service queues, so later reads return only what
        // the test itself triggers.
        while (shadowApp.getNextStartedActivity() != null) { }
        while (shadowApp.getNextStartedService() != null) { }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The latest script the app handed to the WebView; the page's answers are read from it.
     */
    private String js() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /** Waits until the page got a script that contains every part. */
    private String waitJs(String... parts) {
        // Polls for up to 5000 ms; a null script or any missing part keeps it waiting. The script
        // is read again after the wait, so a newer one may be returned.
        TestSupport.waitFor(() -> {
            String s = js();
            if (s == null) return false;
            for (String p : parts) if (!s.contains(p)) return false;
            return true;
        }, 5000);
        return js();
    }

    private static void later(long ms) {
        // Advances the main Looper's clock by ms and runs the tasks due in that time, which fires
        // delayed timeouts, retries and chained prompts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Answers the last runtime-permission request as the system does (an activity result for the
     * permission screen), granting the listed permissions.
     */
    private void answerPermissions(String... granted) throws Exception {
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission request", req);
        // Results use 0 for granted and -1 for denied, the values of
        // PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED; any permission not listed is
        // denied.
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            boolean g = Arrays.asList(granted).contains(req.requestedPermissions[i]);
            // Granting in the shadow as well makes later permission checks agree with the reply.
            if (g) shadowApp.grantPermissions(req.requestedPermissions[i]);
            results[i] = g ? 0 : -1;
        }
        // The framework delivers permission replies as an activity result whose data carries these
        // names and results extras.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // dispatchActivityResult is not public, so it is called by reflection; the who value
        // @android:requestPermissions: sends the result to the permission callback instead of
        // onActivityResult.
        Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult",
                String.class, int.class, int.class, Intent.class, String.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, "@android:requestPermissions:", req.requestCode, Activity.RESULT_OK, data, "test");
        shadowOf(Looper.getMainLooper()).idle();
        // Drains any activity started while the reply was handled.
        while (shadowApp.getNextStartedActivity() != null) { }
    }

    private static Location fix(double lat, double lng) {
        // A GPS fix with 7 m accuracy, with wall-clock and elapsed-realtime times both set to now.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(7f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void getCurrentLocation_deniedTimeoutAndFreshFixAnswerThePage() {
        // Without location permission, callback id locA must get a denied answer.
        bridge.getCurrentLocation("locA");
        assertTrue(waitJs("locA").contains("denied"));

        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission granted but both GPS and network providers off, the answer is disabled.
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        bridge.getCurrentLocation("locOff");
        assertTrue(waitJs("locOff").contains("disabled"));

        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        bridge.getCurrentLocation("locB");
        // Runs the posted request, then lets 10.5 s pass with no fix; the answer is unavailable.
        shadowOf(Looper.getMainLooper()).idle();
        later(10_500);
        assertTrue(waitJs("locB").contains("unavailable"));

        bridge.getCurrentLocation("locC");
        shadowOf(Looper.getMainLooper()).idle();
        // A fix delivered while the request is waiting is answered at once.
        locationManager().simulateLocation(fix(1.5, 2.25));
        String s = waitJs("locC");
        // The reply JSON sits inside a JavaScript string, so its quotes arrive escaped: the Java
        // literal \\\"ok\\\":true matches the script text \"ok\":true.
        assertTrue(s, s.contains("\\\"ok\\\":true") && s.contains("\\\"lat\\\":1.5") && s.contains("\\\"lng\\\":2.25")
                && s.contains("\\\"accuracy\\\":7"));
        // The 10 s timeout of that request must not answer a second time.
        activity.webView.evaluateJavascript("marker", null);
        later(10_500);
        assertEquals("marker", js());
    }

    /** Checks that a try{...}catch(e){} script closes its try only right before catch. */
    private static void assertValidTryScript(String s) {
        assertTrue(s, s.startsWith("try{") && s.endsWith("}catch(e){}"));
        // depth counts open braces and parentheses outside string literals. inStr skips quoted
        // text, and a backslash inside a string skips the next character, so braces in strings are
        // ignored.
        int depth = 0;
        boolean inStr = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inStr) {
                if (c == '\\') i++;
                else if (c == '"') inStr = false;
                continue;
            }
            if (c == '"') inStr = true;
            else if (c == '{' || c == '(') depth++;
            else if (c == '}' || c == ')') {
                depth--;
                // The first } that brings depth back to 0 closes the try and must sit just before
                // }catch(e){}. Example: in try{f()}catch(e){} (18 characters) that } is at index
                // 7, and 18 - 11 = 7.
                if (depth == 0 && c == '}') {
                    assertEquals("try block closes early: " + s, s.length() - "}catch(e){}".length(), i);
                    return;
                }
            }
        }
    }

    private static JSONObject liveState(String s) throws Exception {
        assertValidTryScript(s);
        // Takes the object passed to secxLiveLocationUpdate: the shortest {...} that is followed
        // by ), an optional ; and then else.
        Matcher m = Pattern.compile("secxLiveLocationUpdate\\((\\{.*?\\})\\);?else").matcher(s);
        assertTrue(s, m.find());
        return new JSONObject(m.group(1));
    }

    @Test
    public void liveLocation_startUpdatesStatusAndStopReachThePage() throws Exception {
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Marks the page ready directly, without going through the bridge.
        activity.pageReady = true;
        // 900 is the duration and u7 the target; the duration reaches the service as the long
        // extra duration.
        bridge.startLiveLocation(900, "u7");
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowApp.getNextStartedService();
        assertEquals(LiveLocationService.class.getName(), start.getComponent().getClassName());
        assertEquals(900L, start.getLongExtra("duration", 0));
        // The test builds the service itself from the intent the app tried to start, and expects
        // foreground notification id 79.
        ServiceController<LiveLocationService> svc = Robolectric.buildService(LiveLocationService.class, start).create().startCommand(0, 1);
        assertEquals(79, shadowOf(svc.get()).getLastForegroundNotificationId());
        assertTrue(bridge.isLiveLocationSharing());

        // The first fix is reported with state started and carried in last.
        locationManager().simulateLocation(fix(10.5, 20.5));
        JSONObject first = liveState(waitJs("secxLiveLocationUpdate", "10.5"));
        assertEquals("started", first.getString("state"));
        assertEquals(20.5, first.getJSONObject("last").getDouble("lng"), 1e-9);
        // Six seconds pass before the second fix, which is reported with state update.
        later(6000);
        locationManager().simulateLocation(fix(11.5, 21.5));
        assertEquals("update", liveState(waitJs("secxLiveLocationUpdate", "11.5")).getString("state"));

        // liveLocationStatus and getLiveLocation both reflect the latest fix, and the status keeps
        // the target given at start.
        JSONObject status = new JSONObject(bridge.liveLocationStatus());
        assertTrue(status.getBoolean("sharing"));
        assertEquals("u7", status.getString("target"));
        assertEquals(11.5, status.getJSONObject("last").getDouble("lat"), 1e-9);
        assertEquals(21.5, new JSONObject(bridge.getLiveLocation()).getDouble("lng"), 1e-9);

        // Stopping sends an intent with the stop action, which the test delivers to the same
        // service instance.
        bridge.stopLiveLocation();
        Intent stop = shadowApp.getNextStartedService();
        assertEquals("stop", stop.getAction());
        svc.withIntent(stop).startCommand(0, 2);
        assertEquals("stopped", liveState(waitJs("secxLiveLocationUpdate", "stopped")).getString("state"));
        assertFalse(bridge.isLiveLocationSharing());
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
    }

    @Test
    public void liveLocation_withoutPermissionTellsThePageDenied() throws Exception {
        activity.pageReady = true;
        // Zero duration, no target, and no location permission granted.
        bridge.startLiveLocation(0, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowApp.getNextStartedService();
        ServiceController<LiveLocationService> svc = Robolectric.buildService(LiveLocationService.class, start).create().startCommand(0, 1);
        // The service tells the page denied, never starts sharing, and stops itself.
        assertEquals("denied", liveState(waitJs("secxLiveLocationUpdate", "denied")).getString("state"));
        assertFalse(bridge.isLiveLocationSharing());
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
    }

    /** Consent data carrying a stand-in projection token; the token records the callback the system gets. */
    private static Intent consentData(Object[] projectionCallback) throws Exception {
        // IMediaProjection is a hidden platform interface, so it is looked up by name.
        Class<?> iface = Class.forName("android.media.projection.IMediaProjection");
        Binder token = new Binder();
        // The proxy answers every interface method: start saves its first argument, asBinder
        // returns the token, and the rest get zero, false or null for their return type, since
        // null for a primitive return would fail on unboxing.
        Object impl = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, (p, m, a) -> {
            if (m.getName().equals("start") && a != null && a.length > 0) projectionCallback[0] = a[0];
            if (m.getName().equals("asBinder")) return token;
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            return null;
        });
        // Attaching the proxy makes queryLocalInterface on the token return it, so code in the
        // same process that reads the binder gets this object.
        token.attachInterface((IInterface) impl, iface.getName());
        Bundle extras = new Bundle();
        // The binder is placed under the extra key the media projection code reads from consent
        // data.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** Paints the whole captured screen in one colour, as the mirrored display would. */
    private static void paintScreen(ScreenShare share, int color) {
        // Drawing into the reader's surface makes a new image arrive, as a change of the mirrored
        // screen would.
        Surface surface = share.reader.getSurface();
        Canvas c = surface.lockHardwareCanvas();
        c.drawColor(color);
        surface.unlockCanvasAndPost(c);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // images with pixels in them
    public void startScreenShare_consentStartsServiceAndStopEndsIt() throws Exception {
        // Asks for 40 frames a second; the test expects maxFps capped at 15.
        bridge.startScreenShare("{\"fps\":40}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15, ScreenShare.maxFps);
        AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(warn);
        // A warning dialog must be accepted before the system consent screen is started for a
        // result.
        warn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(consent);

        Object[] cb = new Object[1];
        // A granted consent with the projection token makes the app start ScreenShare.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, consentData(cb));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowApp.getNextStartedService();
        assertEquals(ScreenShare.class.getName(), start.getComponent().getClassName());
        ServiceController<ScreenShare> svc = Robolectric.buildService(ScreenShare.class, start).create().startCommand(0, 1);
        assertTrue(ScreenShare.sharing);
        assertTrue(bridge.isScreenSharing());
        assertEquals(ScreenShare.NOTIFICATION_ID, shadowOf(svc.get()).getLastForegroundNotificationId());
        // The service handed its callback to the projection through start.
        assertNotNull(cb[0]);

        // The page hears "started" with the screen size, then the screen as JPEG frames, at most maxFps a second.
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        DisplayManager displays = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        // Two displays exist while sharing; after stop only one is left.
        assertEquals(2, displays.getDisplays().length);
        // The page's first event is started, with the screen's width and height.
        waitJs("'started'," + dm.widthPixels + "," + dm.heightPixels + ",");
        ScreenShare share = svc.get();
        paintScreen(share, Color.RED);
        String red = waitJs("'frame'," + dm.widthPixels + "," + dm.heightPixels + ",'data:image/jpeg;base64,");
        Matcher m = Pattern.compile("base64,([^']+)").matcher(red);
        assertTrue(m.find());
        // The frame is a base64 JPEG at full screen width; pixel (9, 9) is checked with slack
        // because JPEG is lossy.
        byte[] jpeg = Base64.decode(m.group(1), Base64.DEFAULT);
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(dm.widthPixels, shot.getWidth());
        assertTrue(Color.red(shot.getPixel(9, 9)) > 200 && Color.green(shot.getPixel(9, 9)) < 50);
        // A frame drawn at once, even after the frame looper and the main looper run, must not
        // reach the page: it falls within the 1000/15 ms, about 66 ms, frame interval.
        paintScreen(share, Color.GREEN);
        shadowOf(share.frames.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(red, js());
        // After one frame interval has passed, the next painted frame is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 / 15));
        paintScreen(share, Color.BLUE);
        TestSupport.waitFor(() -> !red.equals(js()), 5000);
        assertTrue(js().contains("'frame'"));

        bridge.stopScreenShare();
        Intent stop = shadowApp.getNextStartedService();
        assertEquals("stop", stop.getAction());
        svc.withIntent(stop).startCommand(0, 2);
        assertFalse(ScreenShare.sharing);
        assertNull(ScreenShare.instance);
        assertTrue(waitJs("__secxScreenEvent").contains("'stopped'"));
        assertTrue(shadowOf(svc.get()).isForegroundStopped());
        // Stopping ends the foreground state and removes the extra display.
        assertEquals(1, displays.getDisplays().length);
    }

    @Test
    public void screenShare_deniedConsentAndSystemStopReportToThePage() throws Exception {
        // With block_ss off no warning dialog is shown, and consent is asked for at once.
        App.getPrefs(app).edit().putBoolean("block_ss", false).apply();
        bridge.startScreenShare("");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelled consent sends the page an error event saying permission denied, and starts no
        // service.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertTrue(waitJs("__secxScreenEvent").contains("'error'") && js().contains("permission denied"));
        assertNull(shadowApp.getNextStartedService());

        // The system ends the projection: the service stops and the page hears it.
        Object[] cb = new Object[1];
        // Starts the service directly with a granted result code and consent data, as the activity
        // would.
        Intent start = new Intent(app, ScreenShare.class).putExtra("code", Activity.RESULT_OK).putExtra("data", consentData(cb));
        Robolectric.buildService(ScreenShare.class, start).create().startCommand(0, 1);
        assertTrue(ScreenShare.sharing);
        // Calling the saved callback's onStop imitates the system ending the projection;
        // reflection is used because the callback is only known as an Object here.
        Method onStop = cb[0].getClass().getMethod("onStop");
        onStop.setAccessible(true);
        onStop.invoke(cb[0]);
        TestSupport.waitFor(() -> !ScreenShare.sharing, 5000);
        assertTrue(waitJs("__secxScreenEvent").contains("'stopped'"));
    }

    @Test
    public void keepAlive_startArmsServiceAndWatchdog_stopEndsBoth() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        bridge.keepAlive("{\"state\":\"start\"}");
        assertTrue(App.getPrefs(app).getBoolean("sync_armed", false));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Exactly one watchdog alarm is scheduled, repeating every fifteen minutes, and sync_armed
        // is stored as true.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarms.getScheduledAlarms().get(0).interval);
        Intent start = shadowApp.getNextStartedService();
        assertEquals(SyncService.class.getName(), start.getComponent().getClassName());
        ServiceController<SyncService> svc = Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1);
        assertEquals(SyncService.NOTIFICATION_ID, shadowOf(svc.get()).getLastForegroundNotificationId());
        // A start keeps the service running in the foreground and asks the page for a background
        // sync.
        assertFalse(shadowOf(svc.get()).isStoppedBySelf());
        assertTrue(js().contains("__secxFullSync('bg')"));
        // The watchdog's alarm starts the service again: the page is told to sync again.
        activity.webView.evaluateJavascript("0", null);
        // The alarm's PendingIntent holds the intent the watchdog sends; delivering it restarts
        // the service.
        Intent watch = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
        svc.withIntent(watch).startCommand(0, 2);
        assertTrue(js().contains("__secxFullSync('bg')"));

        bridge.keepAlive("{\"state\":\"stop\"}");
        assertFalse(App.getPrefs(app).getBoolean("sync_armed", true));
        // Stopping clears sync_armed and cancels the alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        Intent stop = shadowApp.getNextStartedService();
        assertEquals("stop", stop.getAction());
        svc.withIntent(stop).startCommand(0, 3);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        // A watchdog start while disarmed stops at once and tells the page nothing.
        activity.webView.evaluateJavascript("0", null);
        // A new service instance started by the watchdog intent while disarmed does not ask the
        // page to sync.
        Robolectric.buildService(SyncService.class, watch).create().startCommand(0, 1);
        assertFalse(js().contains("__secxFullSync"));
    }

    @Test
    public void permissions_readsAndRequestsAnswerThePage() throws Exception {
        // Nothing has been asked yet, so all three read prompt.
        assertEquals("prompt", bridge.cameraPermission());
        assertEquals("prompt", bridge.microphonePermission());
        assertEquals("prompt", bridge.locationPermission());

        bridge.requestCameraPermission("camCb");
        shadowOf(Looper.getMainLooper()).idle();
        answerPermissions(Manifest.permission.CAMERA);
        assertTrue(waitJs("camCb").contains("\\\"status\\\":\\\"granted\\\""));
        // The request also stores a cam_asked flag.
        assertTrue(App.getPrefs(app).getBoolean("cam_asked", false));
        assertEquals("granted", bridge.cameraPermission());

        bridge.requestMicrophonePermission("micCb");
        shadowOf(Looper.getMainLooper()).idle();
        // No permissions listed, so the microphone is denied.
        answerPermissions();
        assertTrue(waitJs("micCb").contains("\\\"status\\\":\\\"denied\\\""));
        assertEquals("denied", bridge.microphonePermission());
        // Asked before and no rationale: the app settings open and the page hears "denied".
        bridge.requestMicrophonePermission("micCb2");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(waitJs("micCb2").contains("denied"));
        // The second request starts the app details settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowApp.getNextStartedActivity().getAction());

        bridge.requestLocationPermission("locP");
        shadowOf(Looper.getMainLooper()).idle();
        // Granting only coarse location still counts as granted.
        answerPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        String lp = waitJs("locP");
        assertTrue(lp, lp.contains("\\\"status\\\":\\\"granted\\\""));
        assertTrue(App.getPrefs(app).getBoolean("loc_asked", false));
        assertEquals("granted", bridge.locationPermission());
    }

    /** Stand-in contacts provider: three phone rows, one without a name and one without a number. */
    public static class FakeContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            // Rows follow whatever projection the app asks for, filled as name then number.
            MatrixCursor c = new MatrixCursor(projection);
            // Ann is complete, the second row has no name, and Bob has an empty number.
            c.addRow(new Object[]{"Ann", "+111"});
            c.addRow(new Object[]{null, "+222"});
            c.addRow(new Object[]{"Bob", ""});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void getContacts_deniedThenGrantedReadsTheProvider() throws Exception {
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        assertEquals("prompt", bridge.contactsPermission());
        // getContacts first asks for READ_CONTACTS; a denial answers ctA with denied and records
        // contacts_asked.
        bridge.getContacts("ctA");
        shadowOf(Looper.getMainLooper()).idle();
        answerPermissions();
        assertTrue(waitJs("ctA").contains("denied"));
        assertTrue(App.getPrefs(app).getBoolean("contacts_asked", false));

        bridge.requestContacts("ctB");
        shadowOf(Looper.getMainLooper()).idle();
        answerPermissions(Manifest.permission.READ_CONTACTS);
        String s = waitJs("ctB");
        // The reply reaches the page as a quoted JSON string inside ](...)}catch. The regex takes
        // that string literal, JSONTokener unquotes it, and the text is parsed again as the reply
        // object.
        Matcher m = Pattern.compile("\\]\\((\".*\")\\)\\}catch").matcher(s);
        assertTrue(s, m.find());
        JSONObject reply = new JSONObject(new org.json.JSONTokener(m.group(1)).nextValue().toString());
        assertTrue(s, reply.getBoolean("ok"));
        // Two of the three rows come back: the nameless row is kept with its number, and the row
        // with an empty number is left out.
        assertEquals(2, reply.getJSONArray("contacts").length());
        assertEquals("Ann", reply.getJSONArray("contacts").getJSONObject(0).getString("name"));
        assertEquals("+222", reply.getJSONArray("contacts").getJSONObject(1).getString("phone"));
        assertEquals("granted", bridge.contactsPermission());
    }

    @Test
    public void getClipboardText_trustedPageOnly() {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("t", "hello clip"));
        // On the app's own page, the clipboard text is passed to the page.
        bridge.getClipboardText("clipA");
        assertTrue(waitJs("clipA").contains("hello clip"));

        // After moving to another host, the same request gets no answer at all.
        activity.webView.loadUrl("https://evil.example/");
        bridge.getClipboardText("clipB");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(String.valueOf(js()).contains("clipB"));
    }

    @Test
    public void bars_themeColorsChatEdgeAndSecureScreen() {
        // setTheme stores the theme and colours the status bar with the given colour at full
        // opacity.
        bridge.setTheme("dark", "#102030");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dark", App.getPrefs(app).getString("web_theme", ""));
        assertEquals(0xFF102030, activity.getWindow().getStatusBarColor());

        // With 1 as the third argument, the first colour is used exactly.
        bridge.setBarColors("#ff0000", "#00ff00", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFFFF0000, activity.getWindow().getStatusBarColor());
        // The two-argument form is expected to give 0xFF122039 for #336699, not the colour as
        // given.
        bridge.setBarColors("#336699", "#000000");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFF122039, activity.getWindow().getStatusBarColor());
        bridge.setBarColors("#00ff00", null, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFF00FF00, activity.getWindow().getStatusBarColor());
        // setChatEdge(true) brings back the colour the two-argument call produced, replacing the
        // green set just before.
        bridge.setChatEdge(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFF122039, activity.getWindow().getStatusBarColor());

        // block_ss is turned off first, so setSecureScreen alone decides FLAG_SECURE.
        App.getPrefs(app).edit().putBoolean("block_ss", false).apply();
        bridge.setSecureScreen(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        bridge.setSecureScreen(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void biometric_availabilityAndAuthAnswerThePage() {
        ShadowBiometricManager sensor = Shadow.extract(app.getSystemService(BiometricManager.class));
        // biometricAvailable follows the shadow's canAuthenticate setting both ways.
        sensor.setCanAuthenticate(false);
        assertFalse(bridge.biometricAvailable());
        sensor.setCanAuthenticate(true);
        assertTrue(bridge.biometricAvailable());

        bridge.biometricAuth("bioB");
        shadowOf(Looper.getMainLooper()).idle();
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        // The prompt's title and negative button text are fixed strings.
        assertEquals("Unlock GalriRel", prompt.getTitle());
        assertEquals("Use PIN", prompt.getNegativeButtonText());
        // One failed attempt keeps the prompt open and sends nothing to the page.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(String.valueOf(js()).contains("bioB"));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Success calls the page's callback with true inside the try/catch wrapper; a user-cancel
        // error calls it with false.
        assertTrue(waitJs("bioB").endsWith("](true)}catch(e){}"));
        bridge.biometricAuth("bioC");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        assertTrue(waitJs("bioC").endsWith("](false)}catch(e){}"));
    }

    @Test
    public void voiceTyping_liveAndSystemRecognitionAnswerThePage() throws Exception {
        // Without microphone permission, denying the request answers vNo with code denied and
        // stores mic_asked.
        bridge.startVoiceTypingLive("en-US", "vNo");
        shadowOf(Looper.getMainLooper()).idle();
        answerPermissions();
        assertTrue(waitJs("vNo").contains("\\\"code\\\":\\\"denied\\\""));
        assertTrue(App.getPrefs(app).getBoolean("mic_asked", false));

        shadowApp.grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Registers a recognition service, so the app finds speech recognition available.
        ResolveInfo svc = new ResolveInfo();
        svc.serviceInfo = new ServiceInfo();
        svc.serviceInfo.packageName = "com.example.speech";
        svc.serviceInfo.name = "com.example.speech.Service";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), svc);
        bridge.startVoiceTypingLive("de-DE", "vLive");
        shadowOf(Looper.getMainLooper()).idle();
        SpeechRecognizer rec = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(rec);
        // The language passed in reaches the recognizer intent.
        assertEquals("de-DE", shadowOf(rec).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello world")));
        // The same results bundle arrives first as partial, then as final; each reaches the page
        // tagged with its kind.
        shadowOf(rec).triggerOnPartialResults(results);
        assertTrue(waitJs("vLive", "partial").contains("hello world"));
        shadowOf(rec).triggerOnResults(results);
        assertTrue(waitJs("vLive", "final").contains("hello world"));
        // After a final result the recognizer is released.
        assertNull(activity.speechRecognizer);

        ResolveInfo act = new ResolveInfo();
        act.activityInfo = new ActivityInfo();
        act.activityInfo.packageName = "com.example.speech";
        act.activityInfo.name = "com.example.speech.Activity";
        // Registers an activity for the system speech screen that startVoiceTyping opens for a
        // result.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), act);
        bridge.startVoiceTyping("en-US", "vSys");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, req.intent.getAction());
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("hi there")));
        // The first result text is sent back to the page with ok true.
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, data);
        String s = waitJs("vSys");
        assertTrue(s, s.contains("\\\"ok\\\":true") && s.contains("hi there"));
    }

    @Test
    public void settingsScreensAssistantShortcutExitAndExternalLinks() {
        bridge.openNotificationAccessSettings();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowApp.getNextStartedActivity().getAction());
        // The battery request names this package in its data URI.
        bridge.openBatterySettings();
        shadowOf(Looper.getMainLooper()).idle();
        Intent batt = shadowApp.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, batt.getAction());
        assertEquals("package:" + app.getPackageName(), batt.getDataString());
        bridge.openFullScreenSettings();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowApp.getNextStartedActivity().getAction());
        // With no vendor autostart screen registered, autostart falls back to the app details
        // settings.
        bridge.openAutostartSettings();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowApp.getNextStartedActivity().getAction());
        // Without an assistant role, voice input settings open. Once ROLE_ASSISTANT is available,
        // a role request is started for a result with request code 4471.
        bridge.openDefaultAssistant();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowApp.getNextStartedActivity().getAction());
        shadowOf((RoleManager) app.getSystemService(Context.ROLE_SERVICE)).addAvailableRole(RoleManager.ROLE_ASSISTANT);
        bridge.openDefaultAssistant();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4471, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowApp.getNextStartedActivity().getAction());

        // The pinned shortcut launches the app with ACTION_MAIN and carries a non-empty label.
        bridge.addHomeShortcut();
        shadowOf(Looper.getMainLooper()).idle();
        ShortcutManager sm = app.getSystemService(ShortcutManager.class);
        assertEquals(1, sm.getPinnedShortcuts().size());
        ShortcutInfo pin = sm.getPinnedShortcuts().get(0);
        assertEquals(Intent.ACTION_MAIN, pin.getIntent().getAction());
        assertTrue(pin.getShortLabel().length() > 0);

        // An https link leaves the app through ACTION_VIEW; a javascript: URL starts nothing.
        bridge.openExternal("https://elsewhere.example/page");
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://elsewhere.example/page", view.getDataString());
        bridge.openExternal("javascript:alert(1)");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowApp.getNextStartedActivity());

        // exitApp moves the task to the back.
        bridge.exitApp();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void setupPrompts_notificationsBatteryFullScreenAutostartOnceEach() throws Exception {
        // A vendor autostart screen is registered, so the autostart prompt has a target to open.
        ComponentName oem = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(oem);
        // About 1.6 s after pageReady the chain begins: it requests the notification permission
        // and sets ask_notif.
        bridge.pageReady();
        later(1600);
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, req.requestedPermissions[0]);
        assertTrue(App.getPrefs(app).getBoolean("ask_notif", false));
        answerPermissions();
        // Denial tells the page secx_native_notif_ok with '0'; 700 ms later the battery dialog is
        // up and marked as asked.
        assertTrue(waitJs("secx_native_notif_ok").contains("'0'"));
        later(700);
        AlertDialog batt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Always get messages and calls", shadowOf(batt).getTitle().toString());
        assertTrue(App.getPrefs(app).getBoolean("ask_batt", false));
        batt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowApp.getNextStartedActivity().getAction());

        // Calling again shows the next prompt not yet asked, the one for full-screen incoming
        // calls.
        activity.maybeShowSetupPrompts();
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(next != batt);
        assertEquals("Show incoming calls", shadowOf(next).getTitle().toString());
        assertTrue(App.getPrefs(app).getBoolean("ask_fsi", false));
        // "Not now" goes on with the chain 400 ms later.
        next.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        later(500);
        next = ShadowAlertDialog.getLatestAlertDialog();
        // The autostart dialog follows, and it is marked as asked.
        assertEquals("Allow autostart", shadowOf(next).getTitle().toString());
        assertTrue(App.getPrefs(app).getBoolean("ask_auto", false));
        next.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Allow opens the registered vendor screen.
        assertEquals(oem, shadowApp.getNextStartedActivity().getComponent());

        // Once every prompt has been asked, a further call shows no new dialog.
        activity.maybeShowSetupPrompts();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == next);
    }
}
