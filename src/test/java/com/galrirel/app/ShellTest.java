/*
 * Robolectric tests of the native shell around the web page. They cover push-token storage and
 * registration, WebView pre-warming, intents that open a chat or the backup screen, and the
 * WebChromeClient's handling of media permissions, file choosers, JS dialogs and fullscreen video.
 * They also cover recovery after a renderer crash, the work done on resume, and notification
 * permission. Each test runs against a fresh stub server; setUp first drains the network executor
 * so work left over from a prior test cannot reach the new server, then clears cookies and the
 * static foreground and activity flags. Timed behavior is checked by advancing the main looper's
 * clock, and queued posted tasks are found by walking the looper's message queue through
 * reflection.
 */
package com.galrirel.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.activity.PostedTask;

import app.bridge.JsBridge;
import app.bridge.NetUtil;
import app.bridge.ReplyQueue;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.AppServer;
import tasks.ContextTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shell around the page: push token, open chat/backup, WebView chrome, renderer crash, pre-warm, resume, notif permission. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * The URL the activity loads first; tests compare against it after a cold start and after
     * renderer recovery.
     */
    private static final String START = "https://talkly.example/ai.php";
    /**
     * WebView resource strings a page asks for, as opposed to the Android runtime permissions the
     * launcher requests.
     */
    private static final String CAM = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private static final String MIC = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    private AppServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Draining before the new server starts keeps earlier background requests out of this
        // test's request log.
        TestSupport.drainExecutor();
        MainActivity.activeInstance = null;
        App.started = false;
        // Passing null starts the removal with no callback to wait on.
        CookieManager.getInstance().removeAllCookies(null);
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.drainExecutor();
        server.stop();
    }

    private SharedPreferences prefs() {
        return App.getPrefs(app);
    }

    private static ShadowWebView web(MainActivity a) {
        return shadowOf(a.webView);
    }

    private static JsBridge bridge(MainActivity a) {
        return (JsBridge) web(a).getJavascriptInterface("SecXApp");
    }

    private static void later(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task that falls due in
        // that span, which is how delays such as 700 ms or 4 s are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ActivityController<MainActivity> launch() {
        // setup() runs the activity through create, start, postCreate, resume and visible; the
        // idle then runs whatever those steps posted.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Answers the activity's last runtime-permission request as the system does, granting the listed ones. */
    private void answerPermissions(Activity a, String... granted) {
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertNotNull("no permission request", req);
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Each listed permission is also granted on the application shadow, so later
            // checkSelfPermission calls see it. The result codes are 0 for PERMISSION_GRANTED and
            // -1 for PERMISSION_DENIED; passing no names denies everything.
            boolean g = Arrays.asList(granted).contains(req.requestedPermissions[i]);
            if (g) shadowOf(app).grantPermissions(req.requestedPermissions[i]);
            results[i] = g ? 0 : -1;
        }
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The PostedTask tasks of a kind waiting in the main looper's queue. */
    private static List<PostedTask> queued(int kind) {
        List<PostedTask> out = new ArrayList<>();
        // mMessages and next are the MessageQueue's private linked list of pending messages; the
        // walk only reads it and removes nothing.
        Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        while (m != null) {
            if (m.getCallback() instanceof PostedTask && ((PostedTask) m.getCallback()).kind == kind) out.add((PostedTask) m.getCallback());
            m = ReflectionHelpers.getField(m, "next");
        }
        return out;
    }

    private int settingsFetches() {
        int n = 0;
        // Counts GET requests for the settings endpoint in the stub server's request log, query
        // strings included.
        for (String r : server.requests) if (r.startsWith("GET /inc/app_settings.php")) n++;
        return n;
    }

    /** A page's camera/mic request from an origin; records the answer. */
    private static final class MediaRequest extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        MediaRequest(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    /** A file input asking for several files. */
    private static final class MultiFileParams extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    /** JsResult / JsPromptResult whose confirmations are recorded (cancel is recorded by its shadow). */
    private static final class Answers implements JsResult.ResultReceiver {
        final List<JsResult> confirmed = new ArrayList<>();
        @Override public void onJsResultComplete(JsResult r) { confirmed.add(r); }
    }

    private static boolean cancelled(JsResult r) {
        // Reads the shadow's cancel record, because a cancelled result never reaches Answers.
        return ((ShadowJsResult) Shadow.extract(r)).wasCancelled();
    }

    /** Taps the dialog's button with this label. */
    private static void click(Dialog d, String label) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches substrings without regard to case, so the loop keeps only a
        // view whose text equals the label; performClick then the idle let the dialog's dismissal
        // run.
        d.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : views) {
            if (label.equals(String.valueOf(((android.widget.TextView) v).getText()))) {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first; returns the first view of the type in child order, or null.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ── Jobs ──────────────────────────────────────────────────────────────────────────────────

    @Test
    public void appStartStoresPushTokenRegistersItOnceAndPrewarmsWebView() throws Exception {
        later(5000);
        ((App) app).onCreate();
        String token = FirebaseMessaging.getInstance().getToken();
        // The token counts as registered once fcm_sent equals it; fcm_token holds the newest
        // token.
        TestSupport.waitFor(() -> token.equals(prefs().getString("fcm_sent", "")), 5000);
        assertEquals(token, prefs().getString("fcm_token", ""));
        // Exactly one registration, tagged with the Android platform.
        assertEquals(1, server.pushRegistrations.size());
        assertEquals(token, server.pushRegistrations.get(0).get("token"));
        assertEquals("android", server.pushRegistrations.get(0).get("platform"));

        // No MainActivity yet: a WebView loads about:blank and is destroyed 4 s later.
        List<PostedTask> prewarm = queued(15);
        assertEquals(1, prewarm.size());
        WebView warm = (WebView) prewarm.get(0).arg;
        assertEquals("about:blank", shadowOf(warm).getLastLoadedUrl());
        later(3000);
        assertFalse(shadowOf(warm).wasDestroyCalled());
        // Destroy happens between 3 s and 4.1 s after loading, which brackets the 4 s delay.
        later(1100);
        assertTrue(shadowOf(warm).wasDestroyCalled());

        // The page reads the token; a later start with the page open neither registers again nor pre-warms.
        MainActivity a = TestSupport.startMain(null);
        assertEquals(token, bridge(a).fcmToken());
        assertEquals(token, bridge(a).getFcmToken());
        ((App) app).onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Draining first means any duplicate registration would already be in the log before the
        // count.
        TestSupport.drainExecutor();
        assertTrue(queued(15).isEmpty());
        assertEquals(1, server.pushRegistrations.size());

        // A settings answer with a push configuration: the next token sync takes that sender's token and
        // registers it; an empty app id brings the default one back.
        server.settings.put("fcm_client_app_id", "1:42:android:x");
        server.settings.put("fcm_client_sender_id", "42");
        String pushed = syncTokenAfterSettings(token);
        server.settings.put("fcm_client_app_id", "");
        // An empty app id returns to the default configuration, whose token is the original one.
        assertEquals(token, syncTokenAfterSettings(pushed));
    }

    /** Starts the app so it syncs the settings, runs the push-token sync; returns the token stored and registered. */
    private String syncTokenAfterSettings(String old) throws Exception {
        // fb_override changes when the app applies fetched settings; its prior value is kept to
        // detect that change.
        String seen = prefs().getString("fb_override", "");
        TestSupport.startMain(null);
        TestSupport.waitFor(() -> !seen.equals(prefs().getString("fb_override", "")), 5000);
        TestSupport.drainExecutor();
        new ContextTask(app, 3).run();
        // Both conditions must hold: the registered token moved off the old one and matches the
        // stored one. A sync that keeps the old token would make this wait time out.
        TestSupport.waitFor(() -> !old.equals(prefs().getString("fcm_sent", ""))
                && prefs().getString("fcm_token", "").equals(prefs().getString("fcm_sent", "")), 5000);
        String token = prefs().getString("fcm_token", "");
        assertEquals(token, server.pushRegistrations.get(server.pushRegistrations.size() - 1).get("token"));
        return token;
    }

    @Test
    public void newPushTokenIsStoredAndRegisteredOnce() throws Exception {
        PushService push = Robolectric.buildService(PushService.class).create().get();
        push.onNewToken("tok-new");
        TestSupport.waitFor(() -> "tok-new".equals(prefs().getString("fcm_sent", "")), 5000);
        assertEquals("tok-new", prefs().getString("fcm_token", ""));
        int n = server.pushRegistrations.size();
        assertEquals("tok-new", server.pushRegistrations.get(n - 1).get("token"));
        // The same token a second time is not registered again, since fcm_sent already equals it.
        push.onNewToken("tok-new");
        TestSupport.drainExecutor();
        assertEquals(n, server.pushRegistrations.size());
    }

    @Test
    public void openChatAndOpenBackupBeforeAndAfterPageReady() {
        PushService push = Robolectric.buildService(PushService.class).create().get();
        Bundle b = new Bundle();
        b.putString("from", "1234");
        b.putString("sender", "u7");
        b.putString("name", "Ann");
        b.putString("preview", "hi");
        push.handleIntent(new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtras(b));
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        assertEquals(1, nm.getActiveNotifications().length);

        // Cold start from the notification: the chat waits for the page, its notification goes.
        MainActivity a = TestSupport.startMain(new Intent("com.galrirel.OPEN_CHAT").putExtra("chat", "u7"));
        // Opening the chat cancels its notification and stores it as the last opened chat.
        assertEquals(0, nm.getActiveNotifications().length);
        assertEquals("u7", prefs().getString("last_open_chat", ""));
        assertEquals(1, a.pendingScripts.size());
        // Until the page is ready the open-chat call is queued as a script ending in the chat id
        // as a JSON string argument.
        assertTrue(a.pendingScripts.get(0).contains("__chatSystem") && a.pendingScripts.get(0).endsWith("(\"u7\")"));
        // ready() marks the page ready and runs and clears the queued scripts.
        bridge(a).ready();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.pageReady);
        assertTrue(a.pendingScripts.isEmpty());

        // Page ready: the chat opens at once; backup navigates within the page.
        a.onNewIntent(new Intent("com.galrirel.OPEN_CHAT").putExtra("chat", "g:9"));
        String js = web(a).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("s.startChat(p)") && js.endsWith("(\"g:9\")"));
        a.onNewIntent(new Intent("com.galrirel.OPEN_BACKUP"));
        shadowOf(Looper.getMainLooper()).idle();
        // On a loaded page, backup is opened by navigating inside the page.
        assertEquals("location.href='/?open=backup'", web(a).getLastEvaluatedJavascript());

        // Cold start for backup: the start page opens on the backup screen.
        MainActivity b2 = TestSupport.startMain(new Intent("com.galrirel.OPEN_BACKUP"));
        // On a cold start, backup is opened by adding a query to the start URL.
        assertEquals(START + "?open=backup", web(b2).getLastLoadedUrl());
    }

    @Test
    public void pageCameraMicRequestIsGrantedAskedOrDenied() {
        MainActivity a = TestSupport.startMain(null);
        WebChromeClient chrome = web(a).getWebChromeClient();

        // Not held: the launcher asks; only what the user granted reaches the page.
        MediaRequest asked = new MediaRequest("https://talkly.example", CAM, MIC);
        // Neither permission is held, so the request stays open with no answer while the launcher
        // asks for camera and microphone.
        chrome.onPermissionRequest(asked);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(asked.granted);
        assertFalse(asked.denied);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        answerPermissions(a, Manifest.permission.CAMERA);
        // Only the granted Android permission's matching resource reaches the page; both asked
        // flags are stored.
        assertArrayEquals(new String[]{CAM}, asked.granted);
        assertTrue(prefs().getBoolean("cam_asked", false) && prefs().getBoolean("mic_asked", false));

        // Both held now: granted at once.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MediaRequest held = new MediaRequest("https://web.talkly.example", CAM, MIC);
        // A subdomain of the page's host is accepted, and with both permissions held it is granted
        // without prompting.
        chrome.onPermissionRequest(held);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{CAM, MIC}, held.granted);

        // An untrusted origin is denied whatever the app holds.
        MediaRequest evil = new MediaRequest("https://talkly.example.evil.example", CAM);
        // A host that only begins with the page's host and continues with more labels is denied
        // without any prompt.
        chrome.onPermissionRequest(evil);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(evil.denied);
        assertNull(evil.granted);
    }

    @Test
    public void pageCameraRequestDeniedByUserIsDenied() {
        MainActivity a = TestSupport.startMain(null);
        MediaRequest asked = new MediaRequest("https://talkly.example", CAM);
        web(a).getWebChromeClient().onPermissionRequest(asked);
        shadowOf(Looper.getMainLooper()).idle();
        // No names granted, so the request is denied and the pending request is cleared.
        answerPermissions(a);
        assertTrue(asked.denied);
        assertNull(a.pendingPermissionRequest);
    }

    @Test
    public void fileChooserDeliversPicksAndCancelDeliversNull() {
        MainActivity a = TestSupport.startMain(null);
        WebChromeClient chrome = web(a).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        // Returning true tells the WebView the app will deliver a result; captureRequested stays
        // true until it does.
        assertTrue(chrome.onShowFileChooser(a.webView, got::add, new MultiFileParams()));
        assertTrue(a.captureRequested);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent inner = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The shell wraps the picker intent in a chooser and asks it for multiple files.
        assertTrue(inner.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri p1 = Uri.parse("content://media/1");
        Uri p2 = Uri.parse("content://media/2");
        // Several picks arrive as ClipData; the URIs reach the page in clip order.
        ClipData clip = ClipData.newRawUri("", p1);
        clip.addItem(new ClipData.Item(p2));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, picked);
        assertEquals(1, got.size());
        assertArrayEquals(new Uri[]{p1, p2}, got.get(0));
        assertFalse(a.captureRequested);

        // A second input replaces an unanswered one (answered null); cancel answers null.
        chrome.onShowFileChooser(a.webView, got::add, new MultiFileParams());
        // The second call answers the first, unanswered callback with null before starting its own
        // picker.
        chrome.onShowFileChooser(a.webView, got::add, new MultiFileParams());
        assertEquals(2, got.size());
        assertNull(got.get(1));
        shadowOf(a).getNextStartedActivityForResult();
        // The first started intent is skipped; cancelling the second picker delivers null.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, got.size());
        assertNull(got.get(2));
    }

    @Test
    public void jsAlertConfirmPromptShowAppDialogAndAnswerThePage() {
        MainActivity a = TestSupport.startMain(null);
        WebChromeClient chrome = web(a).getWebChromeClient();
        Answers answers = new Answers();

        JsResult alert = new JsResult(answers);
        // Returning true makes the WebView wait for the app's own dialog to answer.
        assertTrue(chrome.onJsAlert(a.webView, START, "Saved", alert));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        click(d, "OK");
        // OK confirms the alert with a true result.
        assertTrue(answers.confirmed.contains(alert) && alert.getResult());
        assertFalse(d.isShowing());

        JsResult confirm = new JsResult(answers);
        assertTrue(chrome.onJsConfirm(a.webView, START, "Delete?\n\nCannot be undone", confirm));
        shadowOf(Looper.getMainLooper()).idle();
        d = ShadowDialog.getLatestDialog();
        click(d, "Cancel");
        // Cancel goes through JsResult.cancel, so nothing is recorded as confirmed.
        assertTrue(cancelled(confirm));
        assertFalse(answers.confirmed.contains(confirm));

        JsPromptResult prompt = new JsPromptResult(answers);
        assertTrue(chrome.onJsPrompt(a.webView, START, "Your name", "Ann", prompt));
        shadowOf(Looper.getMainLooper()).idle();
        d = ShadowDialog.getLatestDialog();
        EditText field = find(d.getWindow().getDecorView(), EditText.class);
        // The prompt field starts with the page's default value.
        assertEquals("Ann", field.getText().toString());
        field.setText("Bob");
        click(d, "OK");
        assertTrue(answers.confirmed.contains(prompt));
        // The edited field text is returned to the page.
        assertEquals("Bob", prompt.getStringResult());

        // Back (dialog cancel) on a prompt cancels it.
        JsPromptResult dismissed = new JsPromptResult(answers);
        chrome.onJsPrompt(a.webView, START, "Code", null, dismissed);
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the dialog, as back does, cancels the prompt's result.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled(dismissed));
    }

    @Test
    public void fullscreenVideoShowsOverWindowAndBackClosesIt() {
        MainActivity a = TestSupport.startMain(null);
        WebChromeClient chrome = web(a).getWebChromeClient();
        FrameLayout decor = (FrameLayout) a.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        View video = new View(a);
        int[] hidden = {0};
        chrome.onShowCustomView(video, () -> hidden[0]++);
        // The video view is added straight to the window's decor.
        assertSame(decor, video.getParent());
        assertEquals(5894, decor.getSystemUiVisibility());
        // A second fullscreen request is refused.
        int[] second = {0};
        chrome.onShowCustomView(new View(a), () -> second[0]++);
        // A second request while one view is showing is refused by calling its callback at once.
        assertEquals(1, second[0]);

        // Back first closes the fullscreen view: it detaches it, clears customView, calls its
        // callback once and restores the saved UI flags.
        a.onBackPressed();
        assertNull(video.getParent());
        assertNull(a.customView);
        assertEquals(1, hidden[0]);
        assertEquals(flags, decor.getSystemUiVisibility());

        chrome.onShowCustomView(video, () -> hidden[0]++);
        // A hide request from the page tears down the same way as back.
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(2, hidden[0]);
    }

    @Test
    public void rendererCrashLogsAndRecreatesReopeningTheChat() throws Exception {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        CookieManager.getInstance().setCookie(NetUtil.baseUrl, "auth_ck=tok1");
        a.onNewIntent(new Intent("com.galrirel.OPEN_CHAT").putExtra("chat", "u5"));
        // Returning true tells the WebView the app dealt with the gone renderer; otherwise the app
        // process would be killed.
        boolean handled = web(a).getWebViewClient().onRenderProcessGone(a.webView, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        assertTrue(handled);
        // The idle runs the recreation: the controller now holds a new activity, which is
        // registered as the active one, reloads the start URL and queues the chat to reopen.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity b = c.get();
        assertNotSame(a, b);
        assertSame(b, MainActivity.activeInstance);
        assertEquals(START, web(b).getLastLoadedUrl());
        assertTrue(b.pendingScripts.toString(), b.pendingScripts.size() == 1 && b.pendingScripts.get(0).endsWith("(\"u5\")"));
        assertTrue(ShadowLog.getLogsForTag("TalklyDiag").stream().anyMatch(l -> l.msg.contains("renderer_gone didCrash=true")));
    }

    @Test
    public void resumeRegistersTokenStartsSyncFlushesRepliesAndRefreshesSettingsAfter15s() throws Exception {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        TestSupport.waitFor(() -> settingsFetches() == 1, 5000);
        bridge(a).ready();
        shadowOf(Looper.getMainLooper()).idle();
        // Each call removes one recorded service start, so the loop empties the record and the
        // later read sees only what resume started.
        while (shadowOf(app).getNextStartedService() != null) { }

        c.pause();
        // An unsent token, an armed sync flag and a queued reply set up the work resume should do.
        prefs().edit().putString("fcm_token", "tok-r").putString("fcm_sent", "").putBoolean("sync_armed", true).apply();
        ReplyQueue.enqueueReply(app, "u9", "queued hi", "r9_1");
        // Paused 16 s ago (the rule reads the wall clock).
        a.pausedAt -= 16_000;
        c.resume();
        assertTrue(App.started);
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        TestSupport.waitFor(() -> server.replies.size() == 1, 5000);
        TestSupport.waitFor(() -> "tok-r".equals(prefs().getString("fcm_sent", "")), 5000);
        TestSupport.waitFor(() -> settingsFetches() == 2, 5000);
        assertEquals("queued hi", server.replies.get(0).get("text"));
        assertEquals("tok-r", server.pushRegistrations.get(server.pushRegistrations.size() - 1).get("token"));
        TestSupport.waitFor(() -> ReplyQueue.loadQueue(app).length() == 0, 5000);
        // 700 ms after a return to a ready page, the setup prompts go on (the first asks for notifications).
        assertNull(shadowOf(a).getLastRequestedPermission());
        later(700);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        // A short trip away does not fetch the settings again.
        c.pause();
        later(2000);
        c.resume();
        // 800 ms passes the 700 ms delay, so any refresh tied to resume would have started; the
        // drain lets it finish before counting.
        later(800);
        TestSupport.drainExecutor();
        assertEquals(2, settingsFetches());
    }

    @Test
    public void pageAsksNotificationPermissionAndReadsIt() {
        MainActivity a = TestSupport.startMain(null);
        JsBridge b = bridge(a);
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        // All three queries give the same answer; notifications start enabled.
        assertTrue(b.areNotificationsEnabled() && b.hasNotificationPermission() && b.notificationsEnabled());
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(b.areNotificationsEnabled() || b.hasNotificationPermission() || b.notificationsEnabled());

        // API 33+: the runtime permission is asked and the answer is kept for the page.
        b.askNotificationPermission();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(a, Manifest.permission.POST_NOTIFICATIONS);
        TestSupport.waitFor(() -> String.valueOf(web(a).getLastEvaluatedJavascript()).contains("secx_native_notif_ok','1'"), 5000);

        // Held but switched off in the system: the app's notification settings open.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        // The permission is held but notifications are switched off, so the app's notification
        // settings open for this package.
        b.requestNotificationPermission();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        b.requestNotifications();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
