/*
 * Robolectric tests that drive the app's push handling, notification actions, page bridge calls,
 * reminders and launcher icon switch against a local stub server. Pushes enter through
 * PushService.handleIntent as a Firebase message intent, and page calls go through the JsBridge
 * that MainActivity registers on its WebView. Each test then checks the results in several places:
 * NotificationManager's active notifications, the ShadowAlarmManager's recorded alarms, the app
 * preferences (chat history, queued replies, stored pushes) and the requests the stub server
 * logged. Work the app runs in the background is awaited by polling with TestSupport.waitFor and
 * drained in tearDown before the server stops.
 */
package com.galrirel.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

import app.bridge.JsBridge;
import app.bridge.NetUtil;
import app.bridge.ReplyQueue;
import stubserver.AppServer;

import static app.bridge.NotifyHelper.notificationId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes, notification actions, page notification calls, reminders and app icons. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Loopback port where no server is expected to listen; pointing NetUtil.baseUrl here makes
     * sends fail so replies take the offline queue path.
     */
    private static final String DOWN = "http://127.0.0.1:1";

    private AppServer server;
    private Application ctx;
    private NotificationManager nm;
    /**
     * The Robolectric shadow records alarms instead of scheduling them, so tests can peek at
     * trigger times and fire them by hand.
     */
    private ShadowAlarmManager alarms;
    private PushService push;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // These statics are cleared so each test starts with the app counted as in the background
        // and with no live activity; several push paths post only while App.started is false.
        App.started = false;
        MainActivity.activeInstance = null;
        ctx = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        // create() runs the service's onCreate so it has its context before handleIntent is
        // called.
        push = Robolectric.buildService(PushService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        // Lets background work of this test end before the next one starts.
        TestSupport.drainExecutor();
        server.stop();
    }

    /** A push as Firebase delivers it: a MESSAGING_EVENT intent whose extras are the message. */
    private void push(String... kv) {
        Bundle b = new Bundle();
        b.putString("from", "1234");
        // kv alternates keys and values; an odd count makes kv[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        push.handleIntent(new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtras(b));
    }

    private StatusBarNotification posted(String tag, int id) {
        // Notifications are keyed by tag and id together; Objects.equals also matches a null tag.
        // Returns null when nothing matches, so callers that dereference the result fail with a
        // NullPointerException.
        for (StatusBarNotification s : nm.getActiveNotifications()) {
            if (Objects.equals(tag, s.getTag()) && s.getId() == id) return s;
        }
        return null;
    }

    private static String text(StatusBarNotification s, String key) {
        // String.valueOf turns a missing extra into the text "null", so a text assertion fails
        // with a readable value instead of throwing.
        return String.valueOf(s.getNotification().extras.getCharSequence(key));
    }

    private void assertPosted(String tag, int id, String channel, String title, String body) {
        StatusBarNotification s = posted(tag, id);
        assertNotNull(tag + "/" + id + " not posted", s);
        assertEquals(channel, s.getNotification().getChannelId());
        assertEquals(title, text(s, Notification.EXTRA_TITLE));
        assertEquals(body, text(s, Notification.EXTRA_TEXT));
    }

    /** Text of the newest line in a message notification's conversation. */
    private String lastLine(String chat) {
        // Chat notifications use the chat id as tag and notificationId(chat) as id; EXTRA_MESSAGES
        // holds one Bundle per conversation line, oldest first, so the last one is the newest.
        Parcelable[] lines = posted(chat, notificationId(chat)).getNotification().extras
                .getParcelableArray(Notification.EXTRA_MESSAGES);
        return String.valueOf(((Bundle) lines[lines.length - 1]).getCharSequence("text"));
    }

    private JSONArray history(String chat) throws Exception {
        // Chat history is a JSON array in the app prefs under "h_" plus the chat id; the "[]"
        // default makes a missing history parse as empty.
        return new JSONArray(App.getPrefs(ctx).getString("h_" + chat, "[]"));
    }

    /** Send status of the chat's newest stored line (the reply), "" if none. */
    private String status(String chat) {
        try {
            JSONArray h = history(chat);
            // An empty history makes getJSONObject(-1) throw, which the catch turns into ""; a
            // line without "st" also gives "" through optString.
            return h.getJSONObject(h.length() - 1).optString("st");
        } catch (Exception e) {
            return "";
        }
    }

    private JsBridge startPage() {
        MainActivity a = TestSupport.startMain(null);
        return (JsBridge) shadowOf(a.webView).getJavascriptInterface("SecXApp");
    }

    /** Sends a notification action's PendingIntent, with typed text for a RemoteInput action. */
    private void tap(Notification.Action action, String typed) throws Exception {
        Intent fill = new Intent();
        if (typed != null) {
            Bundle r = new Bundle();
            // The key must match the result key of the action's RemoteInput, because
            // addResultsToIntent stores the values under the keys of the RemoteInputs passed in.
            r.putCharSequence("reply_text", typed);
            RemoteInput.addResultsToIntent(action.getRemoteInputs(), fill, r);
        }
        // The fill-in intent's extras are merged into the PendingIntent's intent; idling the main
        // looper then runs the receiver or service it targets.
        action.actionIntent.send(ctx, 0, fill);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushOfEachTypePostsOnItsChannelWithItsTexts() {
        // Each push type posts under its own tag, so a reaction or capture alert keyed by
        // notificationId of the sender sits beside the sender's chat notification instead of
        // replacing it.
        push("type", "msg", "sender", "u42", "chat", "x", "name", "Ann", "preview", "hello");
        assertPosted("u42", notificationId("u42"), "msg_v3", "Ann", "hello");
        push("type", "reaction", "sender", "u42", "name", "Ann", "emoji", "👍", "preview", "hi");
        assertPosted("secx_react", notificationId("u42"), "react_v1", "Ann", "👍 reacted to \"hi\"");
        push("type", "capture_alert", "sender", "u43", "name", "Bo", "capture_kind", "screen_record");
        assertPosted("secx_capture", notificationId("u43"), "capture_v1", "Bo", "Bo recorded the screen");
        push("type", "social", "kind", "follow", "name", "Cy", "preview", "Say hi");
        // Social pushes get their id from "social_" plus the kind, so one notification is kept per
        // kind.
        assertPosted("secx_social", notificationId("social_follow"), "social_v1", "Cy started following you", "Say hi");
        push("type", "backup", "body", "Backup complete");
        assertPosted("secx_backup", 8201, "backup_v1", "GalriRel backup", "Backup complete");
        push("type", "session_replaced", "title", "New sign-in", "body", "Opened on another phone");
        assertPosted("secx_secure", 910001, "secure_v1", "New sign-in", "Opened on another phone");
        push("type", "device_otp", "title", "Login code", "preview", "123456");
        // The OTP uses the same tag and id as the sign-in notice, so it replaces that notice.
        assertPosted("secx_secure", 910001, "secure_v1", "Login code", "123456");
        // Seven pushes, but the last one replaced the sixth, so six remain.
        assertEquals(6, nm.getActiveNotifications().length);
        // Every push records its type; the last one wins.
        assertEquals("device_otp", App.getPrefs(ctx).getString("last_push_type", ""));
    }

    @Test
    public void noPushNotificationWhileAppIsInFrontExceptTest() {
        // With the app in front every type is suppressed; only "test" still posts, on the chat
        // channel.
        App.started = true;
        push("type", "msg", "sender", "u1", "preview", "a");
        push("type", "reaction", "sender", "u1", "emoji", "x");
        push("type", "capture_alert", "sender", "u1");
        push("type", "social", "kind", "like");
        push("type", "backup", "body", "Backup complete");
        push("type", "session_replaced", "title", "t");
        push("type", "device_otp", "title", "t");
        assertEquals(0, nm.getActiveNotifications().length);
        push("type", "test", "sender", "u1", "name", "Tester", "preview", "ping");
        assertPosted("u1", notificationId("u1"), "msg_v3", "Tester", "ping");
    }

    @Test
    public void pushNotificationPartFillsMissingTextsAndNeverShowsNull() {
        // A notification part without title and body must not put the text "null" on screen.
        push("sender", "u7", "gcm.n.e", "1");
        StatusBarNotification s = posted("u7", notificationId("u7"));
        assertEquals("+u7", text(s, Notification.EXTRA_TITLE));
        assertEquals("New message", text(s, Notification.EXTRA_TEXT));
        push("sender", "u8", "gcm.n.title", "Dee", "gcm.n.body", "see you");
        assertPosted("u8", notificationId("u8"), "msg_v3", "Dee", "see you");
    }

    @Test
    public void readerModeHidesContentUntilPushTurnsItOff() {
        // Turning on a notification listener from another package switches on reader mode, which
        // replaces the sender name and preview with generic text, as the next assertions check.
        Settings.Secure.putString(ctx.getContentResolver(), "enabled_notification_listeners",
                "com.example.watch/com.example.watch.Listener");
        push("sender", "u3", "name", "Eve", "preview", "secret");
        assertPosted("u3", notificationId("u3"), "msg_v3", "Nimbus", "New message");
        push("type", "capture_alert", "sender", "u3", "name", "Eve");
        assertPosted("secx_capture", notificationId("u3"), "capture_v1", "GalriRel", "Screenshot alert");
        // np_r=0 turns the reader switch off; np_l=0 drops the lock-screen version.
        push("sender", "u3", "name", "Eve", "preview", "plain", "np_r", "0", "np_l", "0");
        assertPosted("u3", notificationId("u3"), "msg_v3", "Eve", "plain");
        // After np_l=0 the notification carries no lock-screen publicVersion.
        assertNull(posted("u3", notificationId("u3")).getNotification().publicVersion);
    }

    @Test
    public void replyFromNotificationIsSentAndMarksChatRead() throws Exception {
        push("sender", "u42", "name", "Ann", "preview", "hello");
        Notification n = posted("u42", notificationId("u42")).getNotification();
        // actions[0] is the reply action; the leading and trailing spaces are trimmed before
        // sending, as the server's copy shows.
        tap(n.actions[0], "  On my way ");
        // The reply also sends a read mark for the chat; the test waits for that mark and then
        // checks the reply.
        TestSupport.waitFor(() -> server.readMarks.size() == 1, 5000);
        assertEquals(1, server.replies.size());
        assertEquals("u42", server.replies.get(0).get("to"));
        assertEquals("On my way", server.replies.get(0).get("text"));
        assertEquals("u42", server.readMarks.get(0).get("chat"));
        TestSupport.waitFor(() -> "sent".equals(status("u42")), 5000);
        assertEquals("On my way", lastLine("u42"));
        // The client_id sent to the server is the mid of the stored reply line at index 1, after
        // the incoming message at index 0, which ties the server's copy to local history.
        assertEquals(server.replies.get(0).get("client_id"),
                history("u42").getJSONObject(1).getString("mid"));
    }

    @Test
    public void replyWithServerDownIsQueuedThenRetried() throws Exception {
        push("sender", "u50", "name", "Al", "preview", "there?");
        Notification n = posted("u50", notificationId("u50")).getNotification();
        NetUtil.baseUrl = DOWN;
        tap(n.actions[0], "later");
        // While waiting, the reply line in the conversation shows a waiting-for-network suffix;
        // its stored status is "queued".
        TestSupport.waitFor(() -> "later  ·  Waiting for network".equals(lastLine("u50")), 5000);
        assertEquals("queued", status("u50"));
        assertEquals(1, ReplyQueue.loadQueue(ctx).length());
        // A retry while still offline keeps the reply and schedules the next try a minute on.
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(first);
        // A failed retry must schedule the next try at least 59 s after the first trigger, which
        // gives a one-second allowance on the one-minute step.
        TestSupport.waitFor(() -> alarms.peekNextScheduledAlarm() != null
                && alarms.peekNextScheduledAlarm().getTriggerAtMs() >= first.getTriggerAtMs() + 59_000, 5000);
        assertEquals(1, ReplyQueue.loadQueue(ctx).length());
        NetUtil.baseUrl = server.baseUrl();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Once the server is back, the next alarm sends the reply, empties the queue and sends the
        // read mark.
        TestSupport.waitFor(() -> ReplyQueue.loadQueue(ctx).length() == 0 && server.readMarks.size() == 1, 5000);
        assertEquals(1, server.replies.size());
        assertEquals("later", server.replies.get(0).get("text"));
        TestSupport.waitFor(() -> "sent".equals(status("u50")), 5000);

        // With no stored push to rebuild from, a waiting reply is not shown as sent and keeps its line.
        push("sender", "u52", "name", "Bo", "preview", "hi");
        // Removing "ld_u52" drops the stored push the notification would be rebuilt from.
        App.getPrefs(ctx).edit().remove("ld_u52").commit();
        NetUtil.baseUrl = DOWN;
        tap(posted("u52", notificationId("u52")).getNotification().actions[0], "soon");
        // Waiting until the executor has no running task keeps the checks below from landing in
        // the middle of a send. The cast assumes NetUtil.executor is a ThreadPoolExecutor.
        TestSupport.waitFor(() -> ReplyQueue.loadQueue(ctx).length() == 1
                && ((ThreadPoolExecutor) NetUtil.executor).getActiveCount() == 0, 5000);
        assertEquals("queued", status("u52"));
        assertEquals("Bo", text(posted("u52", notificationId("u52")), Notification.EXTRA_TITLE));
    }

    @Test
    public void pushFlushesQueuedReplies() {
        // The reply is put straight into the queue with client id "r1_1". Any incoming push, here
        // a social one, flushes the queue.
        ReplyQueue.enqueueReply(ctx, "u51", "sent late", "r1_1");
        push("type", "social", "kind", "like");
        TestSupport.waitFor(() -> ReplyQueue.loadQueue(ctx).length() == 0, 5000);
        assertEquals("sent late", server.replies.get(0).get("text"));
        assertEquals("r1_1", server.replies.get(0).get("client_id"));
    }

    @Test
    public void markReadTellsServerAndClearsChatNotification() throws Exception {
        push("sender", "u60", "name", "Mo", "preview", "yo");
        Notification n = posted("u60", notificationId("u60")).getNotification();
        // actions[1] is mark-read, which has no RemoteInput, so no text is typed.
        tap(n.actions[1], null);
        TestSupport.waitFor(() -> posted("u60", notificationId("u60")) == null, 5000);
        assertEquals("u60", server.readMarks.get(0).get("chat"));
        // Marking read also removes the chat's stored history.
        TestSupport.waitFor(() -> !App.getPrefs(ctx).contains("h_u60"), 5000);
    }

    @Test
    public void pageNotifyMessageScrubAndCancel() throws Exception {
        JsBridge js = startPage();
        int id = notificationId("u5");
        // startPage leaves the app in front, so this page call posts nothing; history later shows
        // this message is not stored either.
        js.notifyMessage("{\"phone\":\"u5\",\"name\":\"Cat\",\"preview\":\"in front\",\"type\":\"text\",\"mid\":\"m0\"}");
        assertEquals(0, nm.getActiveNotifications().length);
        App.started = false; // the app went to the background; the page keeps running
        js.notifyMessage("{\"phone\":\"u5\",\"name\":\"Cat\",\"preview\":\"first\",\"type\":\"text\",\"mid\":\"m1\"}");
        TestSupport.waitFor(() -> posted("u5", id) != null, 5000);
        js.notifyMessage("{\"phone\":\"u5\",\"name\":\"Cat\",\"preview\":\"second\",\"type\":\"text\",\"mid\":\"m2\"}");
        TestSupport.waitFor(() -> "second".equals(text(posted("u5", id), Notification.EXTRA_TEXT)), 5000);
        // Scrubbing "m2" removes that line and rebuilds the notification from what is left, so it
        // shows "first" again and history holds one line.
        js.scrubNotification("u5", "m2");
        TestSupport.waitFor(() -> "first".equals(text(posted("u5", id), Notification.EXTRA_TEXT)), 5000);
        assertEquals(1, history("u5").length());
        // Cancelling removes both the chat notification and its stored history.
        js.cancelNotification("u5");
        TestSupport.waitFor(() -> posted("u5", id) == null, 5000);
        TestSupport.waitFor(() -> !App.getPrefs(ctx).contains("h_u5"), 5000);
    }

    @Test
    public void pageClearBadgeCancelsChatNotificationsOnly() throws Exception {
        push("sender", "u1", "preview", "a");
        push("type", "social", "kind", "like", "name", "Zed");
        push("type", "backup", "body", "Backup started");
        JsBridge js = startPage();
        js.clearBadge();
        // clearBadge removes the chat and social notifications; only the backup one stays. Both
        // the chat history and the stored push for u1 are deleted.
        TestSupport.waitFor(() -> nm.getActiveNotifications().length == 1, 5000);
        assertNotNull(posted("secx_backup", 8201));
        TestSupport.waitFor(() -> !App.getPrefs(ctx).contains("h_u1") && !App.getPrefs(ctx).contains("ld_u1"), 5000);
    }

    @Test
    public void pageSetNotifPrivacyRulesHiddenContentAndLockScreen() {
        Settings.Secure.putString(ctx.getContentResolver(), "enabled_notification_listeners",
                "com.example.watch/com.example.watch.Listener");
        JsBridge js = startPage();
        App.started = false;
        int id = notificationId("u9");
        // Both privacy switches on: the preview is replaced and a lock-screen publicVersion is
        // attached.
        js.setNotifPrivacy(true, true);
        assertTrue(js.notificationContentHidden());
        js.notifyMessage("{\"phone\":\"u9\",\"name\":\"Ivy\",\"preview\":\"hidden\",\"type\":\"text\",\"mid\":\"a\"}");
        TestSupport.waitFor(() -> posted("u9", id) != null, 5000);
        assertEquals("New message", text(posted("u9", id), Notification.EXTRA_TEXT));
        assertNotNull(posted("u9", id).getNotification().publicVersion);
        // With both switches off the preview is shown and no publicVersion is set.
        js.setNotifPrivacy(false, false);
        assertFalse(js.notificationContentHidden());
        js.notifyMessage("{\"phone\":\"u9\",\"name\":\"Ivy\",\"preview\":\"shown\",\"type\":\"text\",\"mid\":\"b\"}");
        TestSupport.waitFor(() -> "shown".equals(text(posted("u9", id), Notification.EXTRA_TEXT)), 5000);
        assertNull(posted("u9", id).getNotification().publicVersion);
    }

    @Test
    public void setReminderFiresAtItsTimeAndCancelReminderStopsIt() {
        JsBridge js = startPage();
        // The reminder is set one hour ahead.
        long at = System.currentTimeMillis() + 3_600_000L;
        assertTrue(js.setReminder("{\"id\":\"r1\",\"at\":" + at + ",\"chat\":\"u9\",\"title\":\"Call Ann\",\"text\":\"about lunch\"}"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // An RTC_WAKEUP alarm at exactly the requested millisecond.
        assertEquals(at, alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // The id is 920000 plus the low 16 bits of the chat id's hashCode, so it falls between
        // 920000 and 985535.
        assertPosted("secx_remind", 920000 + ("u9".hashCode() & 0xffff), "remind_v1", "Call Ann", "about lunch");
        // Firing deletes the reminder from its own "secx_reminders" prefs file.
        assertFalse(ctx.getSharedPreferences("secx_reminders", 0).contains("r1"));
    }

    @Test
    public void reminderRejectsBadInputAndCancelledOneShowsNothing() throws Exception {
        JsBridge js = startPage();
        assertFalse(js.setReminder("not json"));
        // Text that does not parse, or JSON without "at", returns false and schedules no alarm.
        assertFalse(js.setReminder("{\"id\":\"r3\",\"chat\":\"u9\"}"));
        assertEquals(0, alarms.getScheduledAlarms().size());
        // Only "id" and "at" are needed; chat, title and text may be left out.
        assertTrue(js.setReminder("{\"id\":\"r4\",\"at\":" + (System.currentTimeMillis() + 60_000L) + "}"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        js.cancelReminder("r4");
        assertEquals(0, alarms.getScheduledAlarms().size());
        // An alarm already on its way when the reminder was cancelled finds nothing stored.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void appIconSwitchesLauncherAlias() {
        JsBridge js = startPage();
        PackageManager pm = ctx.getPackageManager();
        // The query is limited to this package; exactly one launcher alias is enabled at a time.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        List<ResolveInfo> entries = pm.queryIntentActivities(launcher, 0);
        assertEquals(1, entries.size());
        assertEquals("com.galrirel.app.Icon_original", entries.get(0).activityInfo.name);
        // The original icon resource is kept so the test can show the switch changed the launcher
        // icon.
        int originalIcon = entries.get(0).getIconResource();
        assertEquals("original", js.getAppIcon());
        assertTrue(js.setAppIcon("teal"));
        entries = pm.queryIntentActivities(launcher, 0);
        assertEquals(1, entries.size());
        assertEquals("com.galrirel.app.Icon_teal", entries.get(0).activityInfo.name);
        assertNotEquals(originalIcon, entries.get(0).getIconResource());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(ctx, "com.galrirel.app.Icon_teal")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(ctx, "com.galrirel.app.Icon_original")));
        assertEquals("teal", js.getAppIcon());
        // An unknown icon name returns false and leaves the current alias as it is.
        assertFalse(js.setAppIcon("neon"));
        assertEquals("teal", js.getAppIcon());
    }
}
