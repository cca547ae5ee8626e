/*
 * Robolectric tests that drive MainActivity through its shadowed WebView and the JsBridge the page
 * sees, against a local AppServer that setUp starts and tearDown stops. Before each test, setUp
 * resets the static state of MainActivity, App, WebAssets and WebShellUtils, because that state
 * lives for the whole JVM and one test's caches and flags would otherwise reach the next. Most
 * checks read what the activity did to the WebView: the last loaded URL, the last evaluated
 * script, or responses from the installed WebViewClient. Other checks read what the activity
 * stored in the app's SharedPreferences. Results that arrive later are polled with
 * TestSupport.waitFor for up to 5000 ms. Tasks posted to the main thread are run by idling the
 * main Looper.
 */
package com.galrirel.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.bridge.JsBridge;
import app.bridge.NetUtil;
import app.bridge.WebAssets;
import app.bridge.WebShellUtils;

import net.NetworkChangeCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import stubserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's core: start and links, settings/build sync, offline shell, cache clear, capture, back, reads, share. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Default page the app opens; several tests expect the WebView to fall back to exactly this
     * URL when a link is refused or a load fails.
     */
    private static final String START = "https://talkly.example/ai.php";

    /**
     * Local HTTP server; tests set its settings, buildId and served files and read its request
     * log. setUp starts a new one for every test.
     */
    private AppServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Static fields keep their values between tests in the same JVM, so each is reset here;
        // otherwise a value left by one test could be seen by the next.
        MainActivity.activeInstance = null;
        MainActivity.captureToken = null;
        MainActivity.recording = false;
        App.started = false;
        // The asset maps, manifest, web root and hit counters start empty or zero, which lets
        // tests assert exact counts such as storedHits being 1.
        WebAssets.bundledFiles.clear();
        WebAssets.storedFiles.clear();
        WebAssets.liveManifest = null;
        WebAssets.webRoot = "";
        WebAssets.updatePending = false;
        WebAssets.bundledHits = 0;
        WebAssets.storedHits = 0;
        WebAssets.missCount = 0;
        WebShellUtils.shellPending = false;
        WebShellUtils.shellDirty = false;
        WebShellUtils.shellSaving = false;
        // The CookieManager is process-wide, so an auth cookie set in one test is removed before
        // the next.
        CookieManager.getInstance().removeAllCookies(null);
        app = RuntimeEnvironment.getApplication();
        // Started after the static reset, so the activity each test launches talks to a fresh
        // server.
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The shadow records loads, evaluated scripts with their callbacks, and the installed
     * WebViewClient instead of rendering anything.
     */
    private static ShadowWebView web(MainActivity a) {
        return shadowOf(a.webView);
    }

    /**
     * The bridge registered under the page-visible name SecXApp; tests call its methods directly,
     * as the page would.
     */
    private static JsBridge bridge(MainActivity a) {
        return (JsBridge) web(a).getJavascriptInterface("SecXApp");
    }

    /**
     * Read through App.getPrefs, so the tests see the same preference file and keys the app
     * writes.
     */
    private SharedPreferences prefs() {
        return App.getPrefs(app);
    }

    /** The start-up settings/build sync has finished (it stores the build it saw). */
    private void waitStartSync() {
        // Any non-empty build id ends the wait; the empty default means the sync has not stored
        // anything yet.
        TestSupport.waitFor(() -> !prefs().getString("web_build_seen", "").isEmpty(), 5000);
    }

    /**
     * A null data string gives an intent with no URI, like a plain launcher start.
     */
    private static MainActivity startWith(String action, String data) {
        return TestSupport.startMain(new Intent(action, data == null ? null : Uri.parse(data)));
    }

    /**
     * A minimal GET request with no headers, no gesture and no redirect; mainFrame decides whether
     * it reaches the client as a page load or as a subresource.
     */
    private static WebResourceRequest get(String url, boolean mainFrame) {
        final Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Reports a host-lookup failure for a main-frame load straight to the installed WebViewClient,
     * which is how a lost connection appears to the app.
     */
    private static void mainFrameError(MainActivity a, String url) {
        web(a).getWebViewClient().onReceivedError(a.webView, get(url, true), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
    }

    /**
     * Reads the whole response stream as text and closes it, so a served file can be compared with
     * the expected string.
     */
    private static String body(WebResourceResponse r) throws Exception {
        try (InputStream in = r.getData()) {
            return NetUtil.readStream(in);
        }
    }

    /**
     * rel may contain folders, such as js/app.js; they are created under the server's www folder
     * before the file is written.
     */
    private void serverFile(String rel, String text) throws Exception {
        File f = new File(server.filesDir, "www/" + rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    // ── Jobs ──────────────────────────────────────────────────────────────────────────────────

    @Test
    public void appStartsOnStartPageWithFourBridgeNames() {
        // A null intent starts the app as a plain launch.
        MainActivity a = TestSupport.startMain(null);
        assertEquals(START, web(a).getLastLoadedUrl());
        Object bridge = web(a).getJavascriptInterface("SecXApp");
        assertTrue(bridge instanceof JsBridge);
        // Each of the other three names must return the very same object as SecXApp, so the page
        // reaches one bridge under any of the four names.
        for (String name : new String[]{"SecXNative", "AndroidBridge", "GalriRelAndroid"}) {
            assertSame(name, bridge, web(a).getJavascriptInterface(name));
        }
        assertSame(a, MainActivity.activeInstance);
        // The user agent must end with a space followed by the app marker.
        assertTrue(a.webView.getSettings().getUserAgentString().endsWith(" GalriRelApp/1.0"));
    }

    /**
     * A secxai handoff link becomes the handoff page URL, with its t value passed on as x and
     * still percent-encoded: ab%20c stays ab%20c. An https link on a subdomain of the app's host
     * is loaded exactly as given.
     */
    @Test
    public void aiHandoffAndTrustedLinksBecomeStartUrl() {
        MainActivity a = startWith(Intent.ACTION_VIEW, "secxai://handoff?t=ab%20c");
        assertEquals("https://talkly.example/inc/ai_handoff.php?x=ab%20c", web(a).getLastLoadedUrl());
        MainActivity b = startWith(Intent.ACTION_VIEW, "https://web.talkly.example/ai.php?open=backup");
        assertEquals("https://web.talkly.example/ai.php?open=backup", web(b).getLastLoadedUrl());
    }

    @Test
    public void settingsAndBuildSyncStoresServerValues() {
        // The server sends flags as the strings "0" and "1"; the test expects them stored as
        // booleans under the shorter keys block_ss and blank_rec.
        server.settings.put("block_screenshots", "0");
        server.settings.put("capture_alert_blank_on_record", "1");
        server.settings.put("fcm_client_app_id", "1:42:android:x");
        server.buildId = "b7";
        TestSupport.startMain(null);
        waitStartSync();
        assertEquals("b7", prefs().getString("web_build_seen", ""));
        // Each default below is the opposite of the expected value, so a key that was never
        // written fails the assertion.
        assertFalse(prefs().getBoolean("block_ss", true));
        assertTrue(prefs().getBoolean("blank_rec", false));
        // Only containment is checked, so fb_override may hold the app id inside other text.
        assertTrue(prefs().getString("fb_override", "").contains("1:42:android:x"));
        // The same build id also becomes the web root WebAssets uses.
        assertEquals("b7", WebAssets.webRoot);
        // Proves the settings came from a request to the server and not from defaults.
        assertTrue(server.requests.toString().contains("/inc/app_settings.php"));
    }

    @Test
    public void savedShellIsServedAfterMainFrameError() throws Exception {
        MainActivity a = TestSupport.startMain(null);
        // The auth cookie is set on the app's base URL before the shell is saved.
        CookieManager.getInstance().setCookie(NetUtil.baseUrl, "auth_ck=tok1");
        // The body is padded with repeated paragraphs until it is at least 3000 characters long.
        StringBuilder html = new StringBuilder("<!doctype html><html><body>");
        while (html.length() < 3000) html.append("<p>chat list</p>");
        html.append("</body></html>");
        // saveShell takes a user key and the page HTML, and must report success.
        assertTrue(bridge(a).saveShell("user1", html.toString()));

        // A failed load of the start page itself.
        mainFrameError(a, START);
        // After the error, the last URL load is still the start page.
        assertEquals(START, web(a).getLastLoadedUrl());
        // Requesting the start page as a main-frame load now returns the saved HTML, marked by the
        // X-SecX-Stored-Shell header set to "1".
        WebResourceResponse r = web(a).getWebViewClient().shouldInterceptRequest(a.webView, get(START, true));
        assertNotNull("stored shell served for the start page", r);
        assertEquals("1", r.getResponseHeaders().get("X-SecX-Stored-Shell"));
        assertEquals(html.toString(), body(r));
    }

    @Test
    public void clearAppCacheWipesWebFilesAndReloads() throws Exception {
        // The server now offers app.js; the cache clear must fetch it again afterwards.
        serverFile("app.js", "console.log(2)");
        MainActivity a = TestSupport.startMain(null);
        waitStartSync();
        // A local file plus an index entry that the server does not list, so the test can check
        // that clearing removes both.
        File stale = new File(WebAssets.webDir(a), "old.js");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[]{1});
        WebAssets.storedFiles.put("old.js", "00");
        // Leaves the start page, so the later reload back to START can be observed.
        a.webView.loadUrl("https://talkly.example/chat.php");

        // clearAppCache first hands the page a script that ends by calling
        // SecXApp.clearAppCacheDone().
        bridge(a).clearAppCache();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web(a).getLastEvaluatedJavascript().contains("SecXApp.clearAppCacheDone()"));
        // The shadow WebView runs no JavaScript, so the test makes the page's callback itself.
        bridge(a).clearAppCacheDone();
        // The reload to the start page comes later, so it is polled.
        TestSupport.waitFor(() -> START.equals(web(a).getLastLoadedUrl()), 5000);
        // After the callback, the WebView cache has been cleared, the stale file and its index
        // entry are gone, and app.js holds the server's current text.
        assertTrue(web(a).wasClearCacheCalled());
        assertFalse(stale.exists());
        assertFalse(WebAssets.storedFiles.containsKey("old.js"));
        assertEquals("console.log(2)", new String(Files.readAllBytes(
                new File(WebAssets.webDir(a), "app.js").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void screenshotInMediaStoreReachesPage() {
        MainActivity a = TestSupport.startMain(null);
        // The page first reports that it is ready to receive events.
        bridge(a).ready();
        shadowOf(Looper.getMainLooper()).idle();
        // A MediaStore image URI whose name marks a screenshot; notifying a change on it imitates
        // the system saving a new screenshot.
        Uri shot = Uri.parse("content://media/external/images/media/Screenshot_20240101.png");
        a.getContentResolver().notifyChange(shot, null);
        TestSupport.waitFor(() -> String.valueOf(web(a).getLastEvaluatedJavascript()).contains("secxCaptureDetected"), 5000);
        String js = web(a).getLastEvaluatedJavascript();
        // The script sent to the page must give the kind as screenshot and use the activity's
        // current captureToken as its idem value.
        assertTrue(js, js.contains("kind:\"screenshot\"") && js.contains("idem:\"" + MainActivity.captureToken + "\""));
    }

    @Test
    public void backKeyAsksPageThenGoesBack() {
        MainActivity a = TestSupport.startMain(null);
        // Back first asks the page through a __secxBack script; what happens next depends on the
        // answer that script's callback receives.
        a.onBackPressed();
        assertTrue(web(a).getLastEvaluatedJavascript().contains("__secxBack"));
        // This one callback is given three answers below; each is a JSON string literal, which is
        // the form evaluateJavascript reports.
        ValueCallback<String> cb = web(a).getLastEvaluatedJavascriptCallback();
        web(a).setCanGoBack(true);
        // "1" means the page handled back itself, so the WebView does not go back.
        cb.onReceiveValue("\"1\"");
        assertEquals(0, web(a).getGoBackInvocations());
        // Any other answer goes back in WebView history while there is history.
        cb.onReceiveValue("\"x\"");
        assertEquals(1, web(a).getGoBackInvocations());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        // With no history left, the same answer moves the app's task to the back.
        web(a).setCanGoBack(false);
        cb.onReceiveValue("\"x\"");
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void bridgeReadsInfoCacheInfoPlatformVersionNetType() throws Exception {
        // A distinct build id, so the web value in cacheInfo can be traced to the server.
        server.buildId = "b9";
        MainActivity a = TestSupport.startMain(null);
        waitStartSync();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi that is neither metered nor roaming, set as the capabilities of the active
        // network.
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        JsBridge b = bridge(a);

        assertEquals("android", b.platform());
        assertEquals("1.0", b.version());
        JSONObject info = new JSONObject(b.info());
        assertEquals("1.0", info.getString("version"));
        assertTrue(info.getBoolean("block_screenshots"));
        assertFalse(info.getBoolean("recording_external"));
        JSONObject cache = new JSONObject(b.cacheInfo());
        // web reports the synced build; stored is 0 right after start-up.
        assertEquals("b9", cache.getString("web"));
        assertEquals(0, cache.getInt("stored"));
        JSONObject net = new JSONObject(b.netType());
        // Wi-Fi gives type wifi, and the NOT_METERED and NOT_ROAMING capabilities give false for
        // metered and roaming.
        assertEquals("wifi", net.getString("type"));
        assertFalse(net.getBoolean("metered"));
        assertFalse(net.getBoolean("roaming"));
    }

    /** A provider that, like some file managers, reports no display name (slip #12). */
    public static final class NamelessProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Whatever the query, the provider returns one row with a null display name and a size of
         * 5.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_display_name", "_size"});
            c.addRow(new Object[]{null, 5});
            return c;
        }
        /**
         * The MIME type the share handling must pass on to the page.
         */
        public String getType(Uri uri) { return "text/plain"; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void incomingShareWithNamelessStreamReachesPageAndIsServed() throws Exception {
        Robolectric.setupContentProvider(NamelessProvider.class, "share.test");
        Uri item = Uri.parse("content://share.test/doc/7");
        // The shadow resolver returns these bytes when the URI is opened for reading.
        shadowOf(app.getContentResolver()).registerInputStream(item,
                new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)));
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, item).putExtra(Intent.EXTRA_TEXT, "look");
        MainActivity a = TestSupport.startMain(send);
        // The share is saved as JSON in preferences; the wait ends when that entry appears.
        TestSupport.waitFor(() -> !prefs().getString("pending_share_json", "").isEmpty(), 5000);
        JSONObject share = new JSONObject(prefs().getString("pending_share_json", ""));
        assertEquals("look", share.getString("text"));
        JSONArray files = share.getJSONArray("files");
        assertEquals(1, files.length());
        JSONObject f = files.getJSONObject(0);
        // With no display name from the provider, the file is named file and keeps the provider's
        // type.
        assertEquals("file", f.getString("name"));
        assertEquals("text/plain", f.getString("type"));

        // The page-ready signal is what hands the pending share to the page as secxShareIncoming.
        bridge(a).ready();
        TestSupport.waitFor(() -> String.valueOf(web(a).getLastEvaluatedJavascript()).contains("secxShareIncoming"), 5000);
        assertTrue(web(a).getLastEvaluatedJavascript().contains("\"text\":\"look\""));
        // The page fetches the file at its URL: the WebView client serves it.
        WebResourceResponse r = web(a).getWebViewClient().shouldInterceptRequest(a.webView, get(f.getString("url"), false));
        // The served file keeps the provider's MIME type and the bytes registered above.
        assertEquals("text/plain", r.getMimeType());
        assertEquals("hello", body(r));
    }

    // ── Branches ──────────────────────────────────────────────────────────────────────────────

    @Test
    public void untrustedLinksOpenDefaultPageAndLaterLinksNavigateOnlyWhenTrusted() {
        // A start-up link to another host is ignored, and the default page opens.
        MainActivity a = startWith(Intent.ACTION_VIEW, "https://evil.example/ai.php");
        assertEquals(START, web(a).getLastLoadedUrl());
        // A host that merely begins with the app's domain is refused.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://talkly.example.evil.example/x")));
        assertEquals(START, web(a).getLastLoadedUrl());
        // Plain http is refused even on the app's own host.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://talkly.example/ai.php?open=1")));
        assertEquals(START, web(a).getLastLoadedUrl());
        // At start-up, an http link on a subdomain is refused too.
        assertEquals(START, web(startWith(Intent.ACTION_VIEW, "http://web.talkly.example/x")).getLastLoadedUrl());
        // An https link on a subdomain navigates the running activity.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.talkly.example/ai.php?open=1")));
        assertEquals("https://www.talkly.example/ai.php?open=1", web(a).getLastLoadedUrl());
    }

    @Test
    public void offlineFallbackShowsTrustedPlaceholderAndReloadsWhenNetworkReturns() {
        // Built through a controller so the test can destroy the activity at the end.
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity a = ctl.get();
        a.webView.loadUrl("https://talkly.example/chat.php");
        // A failed load of an inner page switches to the offline placeholder.
        mainFrameError(a, "https://talkly.example/chat.php");
        // The placeholder is loaded as data with the start page as base URL, so it has the app's
        // origin; its history URL ends in #secx-offline.
        ShadowWebView.LoadDataWithBaseURL page = web(a).getLastLoadDataWithBaseURL();
        assertEquals(START, page.baseUrl);
        assertTrue(page.historyUrl.endsWith("#secx-offline"));
        // secondaryFlag is expected to be set while the placeholder is shown.
        assertTrue(a.secondaryFlag);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkChangeCallback cb = null;
        // Picks the app's own callback out of all registered network callbacks.
        for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) {
            if (c instanceof NetworkChangeCallback) cb = (NetworkChangeCallback) c;
        }
        assertNotNull("network callback registered", cb);

        // No network yet: the 5 s retry reloads the start page (not another host).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(START, web(a).getLastLoadedUrl());

        // Leaves the start page again, so a reload caused by the network is visible.
        a.webView.loadUrl("https://talkly.example/chat.php");
        // A returning network while the placeholder is up reloads the start page, not the page
        // that failed.
        cb.onAvailable(ShadowNetwork.newInstance(7));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(START, web(a).getLastLoadedUrl());

        // Once the real page committed, a network change no longer reloads.
        web(a).getWebViewClient().onPageCommitVisible(a.webView, START);
        a.webView.loadUrl("https://talkly.example/chat.php");
        cb.onAvailable(ShadowNetwork.newInstance(8));
        shadowOf(Looper.getMainLooper()).idle();
        // The chat page stays loaded, so no reload happened.
        assertEquals("https://talkly.example/chat.php", web(a).getLastLoadedUrl());

        // A finished activity lets go of its network callback.
        ctl.destroy();
        assertFalse(shadowOf(cm).getNetworkCallbacks().contains(cb));
    }

    @Test
    public void startSyncDefersDownloadsUntilPagePaintedThenServesThem() throws Exception {
        // A file that the server offers and that is not yet on this device.
        serverFile("js/app.js", "var v=3;");
        MainActivity a = TestSupport.startMain(null);
        waitStartSync();
        // After the sync an update is pending, but nothing has been downloaded yet.
        assertTrue(WebAssets.updatePending);
        File js = new File(WebAssets.webDir(a), "js/app.js");
        assertFalse(js.exists());
        WebResourceRequest req = get("https://talkly.example/js/app.js", false);
        // A null result from shouldInterceptRequest lets the WebView fetch the file from the
        // network itself.
        assertNull("not on disk yet: network", web(a).getWebViewClient().shouldInterceptRequest(a.webView, req));

        // The page reports it is ready; the paint probe answers "1" twice.
        bridge(a).ready();
        shadowOf(Looper.getMainLooper()).idle();
        // Answers the probe; a second probe follows after a short delay and must also answer "1"
        // before uiReady is set.
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertTrue(a.uiReady);
        // The download arrives later, so the file's presence is polled.
        TestSupport.waitFor(js::isFile, 5000);
        WebResourceResponse r = web(a).getWebViewClient().shouldInterceptRequest(a.webView, req);
        assertEquals("application/javascript", r.getMimeType());
        assertEquals("var v=3;", body(r));
        // The request is now answered from the stored copy, counted once in storedHits, and a
        // .index.json file exists in the web folder.
        assertEquals(1, WebAssets.storedHits);
        assertTrue(new File(WebAssets.webDir(a), ".index.json").isFile());
    }
}
