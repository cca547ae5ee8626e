/*
 * Robolectric tests that drive the call flow against the stub server. A push or the page's bridge
 * starts ringing, the captured CallService start is run by hand, the full-screen intent opens
 * IncomingCallActivity, and its buttons or the notification actions are pressed. Each test then
 * checks what reached the server, the notifications 77 (ring) and 78 (ongoing call), alarms, prefs
 * and CallService's static call state. setUp resets that static state before every test and
 * tearDown stops the server; checks that depend on background work poll with waitFor for up to 5
 * s.
 */
package com.galrirel.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import app.bridge.JsBridge;
import app.bridge.NetUtil;
import app.bridge.ToneUtils;
import stubserver.AppServer;

import static com.galrirel.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls: ringing, the call screen, decline, quick reply, remind, answer, in-call notice, hang up, speaker. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Started for each test; its lists callEnds and replies record what the app sent during that
     * test.
     */
    private AppServer server;
    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Statics outlive a single test, so the call state, the started flag and the active
        // MainActivity are cleared here; otherwise a call left over from one test would change the
        // next.
        App.started = false;
        CallService.currentCallId = "";
        CallService.pendingCallData = null;
        CallService.lastCallId = "";
        CallService.ongoingSince = 0L;
        MainActivity.activeInstance = null;
    }

    @After
    public void tearDown() {
        // Stops the server so the next setUp can start a fresh one with empty records.
        server.stop();
    }

    /** A "call" push as Firebase delivers it; returns the ringing notification CallService shows in the foreground. */
    private Notification ringByPush(String callId, String sender, String name, String video) {
        // The keys mirror a "call" data push; video is "1" for a video call and "0" otherwise.
        Bundle b = new Bundle();
        b.putString("type", "call");
        b.putString("call_id", callId);
        b.putString("sender", sender);
        b.putString("name", name);
        b.putString("video", video);
        // The push only asks for CallService to start; startedRing then runs that start.
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(new RemoteMessage(b));
        return startedRing();
    }

    /** Runs the CallService start that ringing asked for; returns its foreground notification. */
    private Notification startedRing() {
        Intent started = nextCallServiceStart();
        assertNotNull("CallService started", started);
        // Robolectric records a started service but does not run it, so the service is built from
        // the captured intent and onStartCommand runs with flags 0 and start id 1.
        CallService service = Robolectric.buildService(CallService.class, started).create().startCommand(0, 1).get();
        // 77 is the ring's notification id; later checks look it up by this number.
        assertEquals(77, shadowOf(service).getLastForegroundNotificationId());
        // The ring is reposted with the caller's photo (the user then sees and taps it).
        waitFor(() -> shadowOf(nm).getNotification(77) != null && shadowOf(nm).getNotification(77).getLargeIcon() != null, 5000);
        return shadowOf(nm).getNotification(77);
    }

    private Intent nextCallServiceStart() {
        Intent i;
        // getNextStartedService removes each intent it returns, so starts of other services are
        // dropped while scanning; null means no CallService start is queued.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() != null && CallService.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /** Opens the call screen the way the full-screen intent does. */
    private IncomingCallActivity openScreen(Notification ring) {
        // getSavedIntent returns the intent wrapped by the PendingIntent, so the screen opens
        // exactly as the system would open it.
        Intent screen = shadowOf(ring.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        IncomingCallActivity a = Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
        // Lets posted startup work run before the caller checks the screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return a;
    }

    private static View find(IncomingCallActivity a, String text) {
        ArrayList<View> out = new ArrayList<>();
        // Matches visible text and content descriptions; the first match is returned, and no match
        // fails with the searched text.
        a.getWindow().getDecorView().findViewsWithText(out, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse("view " + text, out.isEmpty());
        return out.get(0);
    }

    private static PendingIntent action(Notification n, String title) {
        // contentEquals compares the action title, a CharSequence, by its characters.
        for (Notification.Action a : n.actions) {
            if (title.contentEquals(a.title)) return a.actionIntent;
        }
        throw new AssertionError("no action " + title);
    }

    private Map<String, String> callEnd(String callId) {
        // Returns the first end record for the id, or null until the app has reported it, which
        // waitFor polls on.
        for (Map<String, String> m : server.callEnds) {
            if (callId.equals(m.get("call_id"))) return m;
        }
        return null;
    }

    @Test
    public void pageAndPushRingOpenTheCallScreen() {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        // SecXApp is the name under which the page's bridge object is registered on the WebView.
        JsBridge js = (JsBridge) shadowOf(ctl.get().webView).getJavascriptInterface("SecXApp");
        // In the foreground the page shows the call itself: no ring.
        js.showIncomingCall("{\"call_id\":\"c1\",\"from\":\"u7\",\"name\":\"Alice\",\"type\":\"video\"}");
        // While MainActivity is in the foreground the page handles the call, so no CallService
        // start is queued.
        assertNull(nextCallServiceStart());

        // After pause the same call, sent again, rings through CallService.
        ctl.pause();
        js.showIncomingCall("{\"call_id\":\"c1\",\"from\":\"u7\",\"name\":\"Alice\",\"type\":\"video\"}");
        Notification ring = startedRing();
        assertEquals("call_v1", ring.getChannelId());
        assertEquals("Alice", ring.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, ring.actions.length);
        Intent answer = shadowOf(action(ring, "Accept")).getSavedIntent();
        assertEquals("com.galrirel.ANSWER", answer.getAction());
        // A call of type "video" gives the Accept intent a true video extra.
        assertTrue(answer.getBooleanExtra("video", false));
        IncomingCallActivity screen = openScreen(ring);
        assertFalse(screen.isFinishing());
        assertNotNull(find(screen, "Alice"));
        assertNotNull(find(screen, "GalriRel video call"));

        // A "call" push (caller without a name) replaces it and closes its screen; a push without
        // call_id leaves c2 ringing; a later "call_cancel" push closes the screen.
        Notification ring2 = ringByPush("c2", "u9", "", "0");
        // With an empty name the title falls back to "+" followed by the sender, so "u9" shows
        // "+u9".
        assertEquals("+u9", ring2.extras.getString(Notification.EXTRA_TITLE));
        // Closing the first screen is posted, so the looper must run before isFinishing turns
        // true.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        IncomingCallActivity screen2 = openScreen(ring2);
        assertNotNull(find(screen2, "+u9"));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration starts off the test thread, hence the wait.
        waitFor(() -> shadowOf(vibrator).isVibrating(), 5000);
        Bundle idless = new Bundle();
        idless.putString("type", "call");
        // A call push without call_id starts nothing and leaves c2 as the current call, still
        // vibrating and still showing notification 77.
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(new RemoteMessage(idless));
        assertNull(nextCallServiceStart());
        assertEquals("c2", CallService.currentCallId);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertNotNull(shadowOf(nm).getNotification(77));
        Bundle cancel = new Bundle();
        cancel.putString("type", "call_cancel");
        cancel.putString("call_id", "c2");
        // A call_cancel for the current id ends the ring: the screen closes, currentCallId goes
        // back to "" and notification 77 is removed.
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(new RemoteMessage(cancel));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen2.isFinishing());
        assertEquals("", CallService.currentCallId);
        assertNull(shadowOf(nm).getNotification(77));
    }

    @Test
    public void declineFromScreenAndNotificationIsReported() throws Exception {
        Notification ring3 = ringByPush("c3", "u7", "Alice", "0");
        IncomingCallActivity screen = openScreen(ring3);
        // Declining on the screen finishes it, clears the current call and reports an end with
        // reason declined and action end.
        find(screen, "Decline").performClick();
        assertTrue(screen.isFinishing());
        assertEquals("", CallService.currentCallId);
        waitFor(() -> callEnd("c3") != null, 5000);
        assertEquals("declined", callEnd("c3").get("reason"));
        assertEquals("end", callEnd("c3").get("action"));
        // The full-screen intent of an ended call opens nothing.
        assertTrue(openScreen(ring3).isFinishing());

        Notification ring = ringByPush("c4", "u7", "Alice", "0");
        // send fires the notification action's PendingIntent, which declines without opening the
        // screen.
        action(ring, "Decline").send();
        waitFor(() -> callEnd("c4") != null, 5000);
        assertEquals("declined", callEnd("c4").get("reason"));
        assertEquals("", CallService.currentCallId);
        assertNull(shadowOf(nm).getNotification(77));
    }

    @Test
    public void offlineDeclineIsKeptAndRetried() throws Exception {
        Notification ring = ringByPush("c5", "u7", "Alice", "0");
        // The real base URL is saved here and restored before the retry; port 1 on loopback makes
        // the decline request fail.
        String online = NetUtil.baseUrl;
        NetUtil.baseUrl = "http://127.0.0.1:1";
        action(ring, "Decline").send();
        // The failed decline is kept under pending_decline until the retry succeeds.
        waitFor(() -> "c5".equals(App.getPrefs(app).getString("pending_decline", "")), 5000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        waitFor(() -> alarms.peekNextScheduledAlarm() != null, 5000);
        // The retry is a REPLY_RETRY broadcast set as an alarm; nothing reached the server while
        // offline.
        PendingIntent retry = alarms.peekNextScheduledAlarm().operation;
        assertEquals("com.galrirel.REPLY_RETRY", shadowOf(retry).getSavedIntent().getAction());
        assertTrue(server.callEnds.isEmpty());

        NetUtil.baseUrl = online;
        // The alarm is fired by hand after going back online; the retry then reports the decline
        // and clears pending_decline.
        retry.send();
        waitFor(() -> callEnd("c5") != null, 5000);
        assertEquals("declined", callEnd("c5").get("reason"));
        waitFor(() -> App.getPrefs(app).getString("pending_decline", "").isEmpty(), 5000);
    }

    @Test
    public void quickReplySendsMessageAndEndsCall() {
        IncomingCallActivity screen = openScreen(ringByPush("c6", "u7", "Alice", "0"));
        find(screen, "Message").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Item 1 is QUICK[1]: it is sent to the caller as a reply, and the call is ended as
        // declined.
        shadowOf(dialog).clickOnItem(1);
        assertTrue(screen.isFinishing());
        waitFor(() -> !server.replies.isEmpty() && callEnd("c6") != null, 5000);
        assertEquals("u7", server.replies.get(0).get("to"));
        assertEquals(IncomingCallActivity.QUICK[1], server.replies.get(0).get("text"));
        assertEquals("declined", callEnd("c6").get("reason"));
    }

    @Test
    public void remindSchedulesCallBackReminder() throws Exception {
        // No tone synced: the ring and the reminder play the bundled tones copied from the assets.
        String ringTone = new File(app.getFilesDir(), "tones/b_ring_classic.mp3").getPath();
        String messageTone = new File(app.getFilesDir(), "tones/b_r-wino.mp3").getPath();
        // MediaInfo gives each tone a duration (900 and 400 ms) and no preparation delay, so
        // ShadowMediaPlayer can play those files.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ringTone), new ShadowMediaPlayer.MediaInfo(900, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(messageTone), new ShadowMediaPlayer.MediaInfo(400, 0));
        Notification ring = ringByPush("c7", "u7", "Alice", "0");
        // The ring tone plays looping.
        waitFor(() -> playing(ringTone, true), 5000);
        IncomingCallActivity screen = openScreen(ring);
        // Taken before the click so the trigger bound holds: 10 * 60_000 = 600000 ms, so the alarm
        // is at least ten minutes after this moment.
        long before = System.currentTimeMillis();
        find(screen, "Remind me").performClick();
        assertTrue(screen.isFinishing());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        waitFor(() -> alarms.peekNextScheduledAlarm() != null, 5000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 10 * 60_000L);
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReminderReceiver.class.getName(), fire.getComponent().getClassName());
        // Remind me also ends the call, so an end report for c7 arrives.
        waitFor(() -> callEnd("c7") != null, 5000);

        // When the alarm fires, the reminder names the caller.
        alarm.operation.send();
        waitFor(() -> remindNotice() != null, 5000);
        Notification n = remindNotice();
        assertTrue(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains("Alice"));
        // The reminder plays the message tone once, not looping.
        assertTrue(playing(messageTone, false));
    }

    private static boolean playing(String path, boolean looping) {
        synchronized (ToneUtils.class) {
            // True only when a player exists, its looping matches, and its data source is the
            // given file.
            return ToneUtils.player != null && ToneUtils.player.isLooping() == looping
                    && DataSource.toDataSource(path).equals(shadowOf(ToneUtils.player).getDataSource());
        }
    }

    private Notification remindNotice() {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // The first notice on the remind_v1 channel, or null when none is posted yet.
            if ("remind_v1".equals(n.getChannelId())) return n;
        }
        return null;
    }

    @Test
    public void acceptAnswersInMainActivity() {
        IncomingCallActivity screen = openScreen(ringByPush("c8", "u7", "Alice", "1"));
        find(screen, "Accept").performClick();
        assertTrue(screen.isFinishing());
        // Accept starts MainActivity with an ANSWER intent carrying call_id, from and the video
        // flag.
        Intent answer = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.galrirel.ANSWER", answer.getAction());
        assertEquals("c8", answer.getStringExtra("call_id"));
        assertEquals("u7", answer.getStringExtra("from"));
        assertTrue(answer.getBooleanExtra("video", false));

        // A video call asks for microphone and camera first; the call is answered once the result arrives.
        MainActivity main = TestSupport.startMain(answer);
        // A video call requests RECORD_AUDIO and CAMERA together, and c8 stays current until the
        // result arrives.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
                Arrays.asList(asked.requestedPermissions));
        assertEquals("c8", CallService.currentCallId);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // The grant is delivered by hand, with the permissions also granted so later checks by the
        // app pass.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Answering clears the current call id.
        assertEquals("", CallService.currentCallId);
        // The page is not ready yet, so the answer goes through the page URL.
        assertEquals("https://talkly.example/ai.php?answer_call=c8&answer_from=u7",
                shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void ongoingCallNoticeAndHangUp() throws Exception {
        IncomingCallActivity screen = openScreen(ringByPush("c9", "u7", "Alice", "0"));
        find(screen, "Accept").performClick();
        // Only the microphone is granted; this call is audio ("0").
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = TestSupport.startMain(shadowOf(screen).getNextStartedActivity());
        WebView wv = main.webView;
        JsBridge js = (JsBridge) shadowOf(wv).getJavascriptInterface("SecXApp");

        // The two-argument callOngoing takes the id of the answered call: notice 78 shows the name
        // and ongoing_call_id becomes c9.
        js.callOngoing("Alice", false);
        waitFor(() -> shadowOf(nm).getNotification(78) != null, 5000);
        Notification ongoing = shadowOf(nm).getNotification(78);
        assertEquals("Alice", ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("c9", App.getPrefs(app).getString("ongoing_call_id", ""));
        // Hang up reports reason ended with was_connected "1", removes notice 78 and
        // ongoing_call_id, and asks the page to hang up through __secxNativeHangup.
        action(ongoing, "Hang up").send();
        waitFor(() -> callEnd("c9") != null, 5000);
        Map<String, String> end = callEnd("c9");
        assertEquals("ended", end.get("reason"));
        assertEquals("1", end.get("was_connected"));
        assertNull(shadowOf(nm).getNotification(78));
        assertFalse(App.getPrefs(app).contains("ongoing_call_id"));
        // String.valueOf turns a null last script into "null" so contains does not throw.
        waitFor(() -> String.valueOf(shadowOf(wv).getLastEvaluatedJavascript()).contains("__secxNativeHangup"), 5000);

        // A later call placed from the page carries no stale id; callEnded removes its notice.
        js.callOngoing("Bob", false, "");
        waitFor(() -> shadowOf(nm).getNotification(78) != null, 5000);
        assertEquals("", App.getPrefs(app).getString("ongoing_call_id", "x"));
        js.callEnded();
        assertNull(shadowOf(nm).getNotification(78));
        // callEnded also removes ongoing_call_since.
        assertFalse(App.getPrefs(app).contains("ongoing_call_since"));
    }

    @Test
    public void declinedCallIsNotReportedByLaterHangUp() throws Exception {
        Notification ring = ringByPush("c10", "u7", "Alice", "0");
        action(ring, "Decline").send();
        waitFor(() -> callEnd("c10") != null, 5000);
        // A later call placed from the page: its Hang up must not report the declined call as ended.
        MainActivity main = TestSupport.startMain(null);
        JsBridge js = (JsBridge) shadowOf(main.webView).getJavascriptInterface("SecXApp");
        js.callOngoing("Bob", true);
        waitFor(() -> shadowOf(nm).getNotification(78) != null, 5000);
        action(shadowOf(nm).getNotification(78), "Hang up").send();
        waitFor(() -> shadowOf(nm).getNotification(78) == null, 5000);
        waitFor(() -> String.valueOf(shadowOf(main.webView).getLastEvaluatedJavascript()).contains("__secxNativeHangup"), 5000);
        // Exactly one end report, the c10 decline; the later Hang up sent none.
        assertEquals(1, server.callEnds.size());
    }

    @Test
    public void speakerRoutesCommunicationDevice() {
        MainActivity main = TestSupport.startMain(null);
        JsBridge js = (JsBridge) shadowOf(main.webView).getJavascriptInterface("SecXApp");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        // The shadow offers an earpiece and a speaker as communication devices.
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));

        js.setSpeakerOn(true);
        // setSpeakerOn(true) routes to the speaker; setSpeakerphone(false) clears the device to
        // null.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        js.setSpeakerphone(false);
        assertNull(audio.getCommunicationDevice());

        js.setSpeakerOn(true);
        js.callEnded();
        // callEnded clears a speaker route that was still set.
        assertNull(audio.getCommunicationDevice());
    }
}
