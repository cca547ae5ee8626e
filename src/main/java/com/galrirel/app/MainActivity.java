/*
 * Hosts one WebView that runs the web app and links native Android features to it in both
 * directions: page scripts call a single JsBridge object registered under four names, and the
 * activity pushes state back through short JavaScript snippets that poll until the page's handler
 * functions exist. onCreate loads the asset manifests, configures the WebView, installs a
 * document-start boot script that reports theme and bar colours, and picks the start URL from the
 * launching intent. Screen security comes from shared prefs and the static forceSecure,
 * blankOnRecord and recording flags, and onStart and onStop register and remove the screenshot and
 * screen-recording listeners as a pair. Readiness runs from onWebReady through startReadyCheck and
 * checkUiReady to markUiReady, with a 4 s timeout. Activity results return through nine launchers
 * created in the constructor, each sent to MainActivityCallback by its index.
 */
package com.galrirel.app;

import viewcompat.EdgeToEdge;
import viewcompat.InsetsListeners;

import observer.ScreenshotWatcher;

import callback.BooleanCallback;

import webcompat.FactoryHolder;
import webcompat.FeatureSupport;
import webcompat.Features;
import webcompat.FrameworkWorkers;
import webcompat.GlueHolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerController;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import contract.RequestPermission;
import contract.RequestPermissions;
import contract.StartForResult;

import net.NetworkChangeCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import workers.WorkerControllerState;

import org.chromium.support_lib_boundary.ServiceWorkerControllerBoundaryInterface;
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;
import org.json.JSONObject;

import app.dispatch.TaskRunnable;

import adapter.CallbackAdapter;

import boundary.BoundaryCast;
import boundary.ClientHandler;

import features.WebFeatureCheck;

import render.RendererTweaks;

import splash.SplashController;
import splash.SplashControllerV31;

import strings.Concat;

import tasks.ContextTask;

import webviewcompat.ControllerHolder;
import webviewcompat.DocumentStartScripts;

import app.bridge.MainActivityCallback;
import app.bridge.WebActionRunnable;
import app.bridge.DeviceCompat;
import app.bridge.RecordingCallbackHandler;
import app.bridge.NotifyHelper;
import app.bridge.ShellChromeClient;
import app.bridge.DelayedScriptRunnable;
import app.bridge.DiagnosticsLogger;
import app.bridge.PromptPositiveListener;
import app.bridge.PromptCancelListener;
import app.bridge.PromptDialogResult;
import app.bridge.WindowStyler;
import app.bridge.DownloadStartListener;
import app.bridge.BusyRetryCallback;
import app.bridge.JsBridge;
import app.bridge.ImageLongPressListener;
import app.bridge.NetUtil;
import app.bridge.TransferManager;
import app.bridge.MainActivityClickListener;
import webshell.RunnableClickListener;
import app.bridge.ScriptResultCallback;
import app.bridge.EvaluateScriptRunnable;
import app.bridge.ShellWebViewClient;
import app.bridge.WebAssets;
import app.bridge.ActivityHolder;

/**
 * WebView shell activity: hosts the web UI and bridges native features to it
 * through the JavaScript interfaces backed by {@link JsBridge}.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Latest created instance, set in onCreate. Static helpers such as dispatchOnlineSync and
     * sendScreenEvent reach the page through it and do nothing while it is null.
     */
    public static volatile MainActivity activeInstance;
    /**
     * Once-per-process latches, so each kind of capdiag diagnostics line is written only once,
     * whether its registration succeeded or failed.
     */
    public static boolean captureCallbackLogged;
    public static boolean observerLogged;
    /**
     * Shared capture-event idempotency state, static so that every instance and thread sees one
     * token. In this class fireCaptureEvent reads and writes these fields only under a lock on
     * MainActivity.class, and captureTokenSeq keeps tokens made in the same millisecond distinct.
     */
    public static volatile String captureToken;
    public static volatile long captureTokenTime;
    public static volatile int captureTokenSeq;
    public static volatile long lastCaptureStart;
    public static volatile String lastCaptureUri;
    public static volatile long lastCaptureUriTime;
    public static boolean recordingDiagLogged;
    /**
     * Hosts treated as the app's own. Deep links to them load in the WebView, isTrustedPage checks
     * the current page against them, and openExternalUrl sends them to a browser instead. The
     * lookup uses the exact host string, so a subdomain that is not listed does not match.
     */
    public static final HashSet trustedHosts = new HashSet<>(Arrays.asList(new String[]{"talkly.example",
            "web.talkly.example", "www.talkly.example"}));
    /**
     * Together with the block_ss pref, these flags decide FLAG_SECURE in applyScreenSecurity; if
     * any one of them is set, the window stays secure.
     */
    public static volatile boolean forceSecure = false;
    public static volatile boolean blankOnRecord = false;
    /**
     * Current screen-recording state and the time it last became active, as accepted by
     * onRecordingStateChanged. recordingSince keeps its old value after recording stops.
     */
    public static volatile boolean recording = false;
    public static volatile long recordingSince = 0L;

    public WebView webView;
    public ScreenshotWatcher mediaObserver;
    /**
     * Time of the last settings sync started from onStart. It starts at 0, so the first onStart
     * always passes the 30-minute check.
     */
    public volatile long lastSettingsSyncAt;
    public Object captureCallback;
    public Object recordingCallback;
    public Method registerCaptureMethod;
    public Method unregisterRecordingMethod;
    public Method unregisterCaptureMethod;
    /**
     * Set once the stored share payload has been handed to the page, so a later onWebReady on this
     * instance does not send it again.
     */
    public boolean pendingShareSent;
    public ValueCallback fileChooserCallback;
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * System UI flags that hideCustomView writes back when a full-screen custom view goes away.
     */
    public int savedSystemUiFlags;
    public PermissionRequest pendingPermissionRequest;
    public BooleanCallback permissionCallback;
    public FrameLayout rootLayout;
    public String pendingSaveName;
    public SpeechRecognizer speechRecognizer;
    public String speechResult;
    public JsBridge jsBridge;
    public BooleanCallback pendingGrantCallback;
    /**
     * permissionResultCallback, permissionPrefKey and requestedPermissions hold a request started
     * by requestPermission until permissionRequestLauncher reports back.
     */
    public BooleanCallback permissionResultCallback;
    public String permissionPrefKey;
    public String[] requestedPermissions;
    /**
     * Answer intent waiting on microphone or camera permission. handleAnswerIntent takes it and
     * clears it, so it is acted on at most once.
     */
    public Intent pendingAnswerIntent;

    /** True once the page reported it finished loading. */
    public boolean pageReady = false;
    public boolean secondaryFlag = false;
    public boolean unusedFlag = false;
    public boolean networkCallbackRegistered = false;
    public NetworkChangeCallback networkCallback;
    /**
     * Construction time. It is the baseline for the readiness timings that are logged and stored,
     * and for the 4 s timeout in checkUiReady.
     */
    public final long startTime = System.currentTimeMillis();

    /**
     * Main-looper handler for the delayed actions posted in this class, such as the 5 s retries in
     * deferUntilIdle and scheduleReadyCheck.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Scripts raised before the page finished loading; replayed when ready. */
    public final ArrayList<String> pendingScripts = new ArrayList<>();
    public volatile boolean editHandled = false;
    public boolean hasLoadedWeb = false;
    public boolean loadFailed = false;
    public int retryCount = 0;
    public String lastWebBuild = "";
    public long pausedAt = 0L;
    /** Set while the screen-capture permission flow is running. */
    public boolean captureRequested = false;
    public String polyScript = "";

    /**
     * All nine launchers are created in the constructor, so they exist before onCreate runs. Each
     * one is paired with its own MainActivityCallback index.
     */
    public final ActivityResultLauncher screenCaptureLauncher;
    public final ActivityResultLauncher fileChooserLauncher;
    public final ActivityResultLauncher documentLauncher;
    public final ActivityResultLauncher mediaPickLauncher;
    public final ActivityResultLauncher notificationPermissionLauncher;
    public final ActivityResultLauncher singlePermissionLauncher;
    public final ActivityResultLauncher webPermissionLauncher;
    public final ActivityResultLauncher permissionRequestLauncher;
    public final ActivityResultLauncher answerPermissionLauncher;

    /**
     * True only when the boot script was installed as a document-start script. It stays false when
     * the feature is missing or installation throws.
     */
    public boolean docStartInjected;
    /**
     * themeOverridden turns true once the page sends a valid top colour. themeLocked is true while
     * the page asks for its measured colours to be painted (paint) and false after it hands the
     * bars back.
     */
    public boolean themeOverridden;
    public boolean themeLocked;
    /**
     * Separate main-looper handler. In this class themeRefresh is posted only on it, so
     * uiHandler.removeCallbacks can cancel a pending refresh.
     */
    public final Handler uiHandler;
    public final WebActionRunnable themeRefresh;
    /**
     * Set once by markUiReady. It stops further readiness probes and changes the flag
     * refreshSettingsAndBuild passes to syncManifest.
     */
    public volatile boolean uiReady;
    public volatile boolean buildReloading;
    /**
     * True while a readiness probe is in flight, so startReadyCheck does not start a second chain.
     * markUiReady and the fall-through in checkUiReady clear it.
     */
    public boolean uiReadyCheckPending;
    public int readyAttempts;
    public boolean resumedOnce;
    /**
     * Set by scheduleReadyCheck before it posts, so repeated calls post only one delayed check.
     */
    public boolean readyCheckScheduled;

    /**
     * The launchers are registered here, before the activity is created, because androidx requires
     * registerForActivityResult to run before the lifecycle reaches STARTED. MainActivityCallback
     * indexes 0 to 2 go to the splash and insets hooks in onCreate, so the launchers use indexes 3
     * to 11.
     */
    public MainActivity() {
        screenCaptureLauncher = registerForActivityResult(new MainActivityCallback(this, 3), new StartForResult());
        fileChooserLauncher = registerForActivityResult(new MainActivityCallback(this, 4), new StartForResult());
        documentLauncher = registerForActivityResult(new MainActivityCallback(this, 5), new StartForResult());
        mediaPickLauncher = registerForActivityResult(new MainActivityCallback(this, 6), new RequestPermissions());
        notificationPermissionLauncher = registerForActivityResult(new MainActivityCallback(this, 7), new RequestPermission(0));
        singlePermissionLauncher = registerForActivityResult(new MainActivityCallback(this, 8), new RequestPermission(0));
        webPermissionLauncher = registerForActivityResult(new MainActivityCallback(this, 9), new RequestPermissions());
        permissionRequestLauncher = registerForActivityResult(new MainActivityCallback(this, 10), new RequestPermissions());
        answerPermissionLauncher = registerForActivityResult(new MainActivityCallback(this, 11), new RequestPermissions());
        System.currentTimeMillis();
        docStartInjected = false;
        themeOverridden = false;
        themeLocked = false;
        uiHandler = new Handler(Looper.getMainLooper());
        // One shared runnable instance, so a pending theme refresh can be cancelled by identity
        // before a new one is posted.
        themeRefresh = new WebActionRunnable(this, 9);
        uiReady = false;
        buildReloading = false;
        uiReadyCheckPending = false;
        readyAttempts = 0;
        resumedOnce = false;
        readyCheckScheduled = false;
    }

    /**
     * Every mode except "bgfull" is passed to the page as "bg"; for example "x" becomes "bg". An
     * online event is dispatched after that in both cases, and the try/catch stops page errors
     * from surfacing.
     */
    public static void dispatchOnlineSync(String mode) {
        MainActivity activity = activeInstance;
        if (activity == null) {
            return;
        }
        activity.runScript("try{window.__secxFullSync&&window.__secxFullSync('" + (!"bgfull".equals(mode) ? "bg" : "bgfull")
                + "');window.dispatchEvent(new Event('online'));}catch(e){}");
    }

    /** Parses a "#rrggbb" colour; null for anything else. */
    public static Integer parseHexColor(String hex) {
        // Only a hash followed by exactly six hex digits is accepted. "#1a2b3c" parses, while
        // "#abc", "1a2b3c" and "#1a2b3c80" return null. A parsed result is fully opaque.
        try {
            if (hex != null && hex.matches("#[0-9a-fA-F]{6}")) {
                return Color.parseColor(hex);
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * No-op without an active instance. Width and height are spliced in as numbers. Backslashes
     * and single quotes are removed from detail because it sits inside a single-quoted JS literal,
     * so "it's" arrives as "its". A null detail becomes an empty string.
     */
    public static void sendScreenEvent(int width, int height, String type, String detail) {
        MainActivity activity = activeInstance;
        if (activity == null) {
            return;
        }
        activity.runScript("try{window.__secxScreenEvent&&window.__secxScreenEvent('" + type + "'," + width + "," + height + ",'"
                + (detail != null ? detail.replace("\\", "").replace("'", "") : "") + "')}catch(e){}");
    }

    /** Maps a secxai: deep link to the web page that handles it; null for other schemes. */
    public static String aiHandoffUrl(Uri uri) {
        // A non-empty t parameter is URL-encoded into the handoff page's x parameter, so a token
        // "a b" becomes "a%20b". An empty or absent t gives the plain AI page. Any other scheme,
        // or a null uri, gives null so callers move on to their next rule.
        if (uri != null && "secxai".equals(uri.getScheme())) {
            String token = uri.getQueryParameter("t");
            if (token != null && !token.isEmpty()) {
                return "https://talkly.example/inc/ai_handoff.php?x=" + Uri.encode(token);
            }
            return "https://talkly.example/aiapp.php";
        }
        return null;
    }

    /** A deep link opens in the WebView only when it is https on a trusted host. */
    public static boolean isTrustedLink(Uri uri) {
        // uri must not be null. Plain http never passes. A missing host becomes the text "null"
        // through String.valueOf, and that fails the set lookup.
        return "https".equals(uri.getScheme()) && trustedHosts.contains(String.valueOf(uri.getHost()));
    }

    /**
     * Takes only the top candidate from "results_recognition", the key SpeechRecognizer uses for
     * its result list. A null bundle, a missing or empty list, or a wrongly typed entry all give
     * null.
     */
    public static String firstRecognitionResult(Bundle results) {
        String text = null;
        if (results != null) {
            try {
                ArrayList<String> list = results.getStringArrayList("results_recognition");
                if (list != null && !list.isEmpty()) {
                    text = list.get(0);
                }
            } catch (Throwable ignored) {}
        }
        return text;
    }

    /**
     * FLAG_SECURE is cleared only when screenshot blocking, forceSecure and blankOnRecord are all
     * off; any one of them adds it. Because block_ss defaults to true, a device that never synced
     * settings starts secure.
     */
    public static void applyScreenSecurity(Activity activity) {
        boolean blockScreenshots = App.getPrefs(activity).getBoolean("block_ss", true);
        boolean forced = forceSecure;
        boolean blank = blankOnRecord;
        if (!blockScreenshots && !forced && !blank) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * An explicit "dark" or "light" web_theme wins. Any other value, including empty or "system",
     * follows the system night-mode bit.
     */
    public static boolean isDarkTheme(Context context) {
        String theme = App.getPrefs(context).getString("web_theme", "");
        if ("dark".equals(theme)) {
            return true;
        }
        if ("light".equals(theme)) {
            return false;
        }
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Perceived luminance below 140 counts as dark. */
    public static boolean isDarkColor(int color) {
        // Applies the 0.299/0.587/0.114 luma weights to the red, green and blue bytes and ignores
        // alpha. Grey 0x808080 scores 128 and counts as dark, grey 0x909090 scores 144 and counts
        // as light, and white scores 255.
        return (color & 0xff) * 0.114 + ((color >> 8 & 0xff) * 0.587 + (color >> 16 & 0xff) * 0.299) < 140.0;
    }

    /** Post a JS snippet to the page (safe to call from any thread). */
    public final void runScript(String js) {
        // Posts the snippet to the UI thread as EvaluateScriptRunnable mode 1. The static helpers
        // reach the page through this method on activeInstance.
        runOnUiThread(new EvaluateScriptRunnable(1, this, js));
    }

    /**
     * Posted the same way as runScript, but EvaluateScriptRunnable gets mode 0. The recording,
     * capture and chat-opening snippets use this form.
     */
    public final void runScriptOnUi(String js) {
        runOnUiThread(new EvaluateScriptRunnable(0, this, js));
    }

    /**
     * Starts the system screen-capture consent flow; the answer comes back through
     * screenCaptureLauncher.
     */
    public final void startScreenCapture() {
        try {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            // Set before launching, so onResume after the consent screen does not count as a long
            // stay in the background and deferUntilIdle keeps waiting.
            captureRequested = true;
            screenCaptureLauncher.launch(manager.createScreenCaptureIntent());
        } catch (Throwable t) {
            // If the service lookup or the launch throws, the flag is dropped and the page gets an
            // "error" screen event with zero size and the exception message.
            captureRequested = false;
            sendScreenEvent(0, 0, "error", String.valueOf(t.getMessage()));
        }
    }

    /**
     * Idempotent: only the first caller records timings, whatever reason it gives.
     */
    public final void markUiReady(String reason) {
        if (uiReady) {
            return;
        }
        uiReady = true;
        uiReadyCheckPending = false;
        // Time since construction, logged and kept in prefs as last_ui_ready_ms.
        long elapsed = System.currentTimeMillis() - startTime;
        Log.i("TalklyApp", "ui ready (" + reason + ") in " + elapsed + " ms");
        getSharedPreferences("secx", MODE_PRIVATE).edit().putLong("last_ui_ready_ms", elapsed).apply();
        // Follow-up work for the ready UI runs on the shared background executor, not on the main
        // thread.
        NetUtil.executor.execute(new WebActionRunnable(this, 23));
    }

    /**
     * Checks the host of the page the WebView currently shows. No WebView, no URL, an unparsable
     * URL or a host outside trustedHosts all give false.
     */
    public final boolean isTrustedPage() {
        try {
            return webView != null && webView.getUrl() != null
                    && trustedHosts.contains(String.valueOf(Uri.parse(webView.getUrl()).getHost()));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * onStart calls this with the initial recording state. Nothing changes while
     * ScreenShare.sharing is set.
     */
    public final void onRecordingStateChanged(boolean active) {
        // A self-share is not a capture threat.
        if (ScreenShare.sharing) return;
        long nowRec = System.currentTimeMillis();
        // A report that matches the current state returns here. Two "active" reports in a row
        // change nothing the second time, so the log line and page update fire only on real
        // changes.
        if (active == recording) return;
        recording = active;
        // recordingSince moves only when recording starts, so after a stop it still shows when the
        // last recording began.
        if (active) recordingSince = nowRec;
        // Blanking applies only while recording and only when the blank_rec pref is on. A stop
        // always clears it.
        blankOnRecord = active && App.getPrefs(this).getBoolean("blank_rec", false);
        DiagnosticsLogger.log(this, "capdiag rec state=" + (active ? "visible" : "not_visible") + " at=" + nowRec);
        runOnUiThread(new WebActionRunnable(this, 13));
        // Pushes {active, since} to the page, retrying every 250 ms for up to 40 tries (about 10
        // s) until secxRecordingState exists and stops throwing.
        runScriptOnUi("(function(){var n=0;function go(){n++;try{"
                + "if(typeof window.secxRecordingState!=='function'){if(n<40)setTimeout(go,250);return;}"
                + "window.secxRecordingState({active:" + recording + ",since:" + recordingSince + "});"
                + "}catch(e){if(n<40)setTimeout(go,250);}}go();})()");
    }

    /**
     * Runs each time the page reports it is ready. On repeats only the readiness probe restarts;
     * everything else runs once per instance because pageReady stays set.
     */
    public final void onWebReady() {
        startReadyCheck();
        if (pageReady) {
            return;
        }
        pageReady = true;
        uiHandler.postDelayed(themeRefresh, 250L);
        Log.i("TalklyApp", "web ready in " + (System.currentTimeMillis() - startTime) + " ms, bundled hits "
                + WebAssets.bundledHits);
        getSharedPreferences("secx", MODE_PRIVATE).edit()
                .putLong("last_ready_ms", System.currentTimeMillis() - startTime).apply();
        // Scripts queued while the page was loading are replayed in the order they were added. The
        // list is then emptied so none runs twice.
        for (String script : pendingScripts) {
            webView.evaluateJavascript(script, null);
        }
        pendingScripts.clear();
        try {
            // A share stored as JSON in pending_share_json is spliced in as a JS object literal
            // and offered to secxShareIncoming, polling every 200 ms for up to 60 tries (about 12
            // s).
            if (!pendingShareSent) {
                String share = getSharedPreferences("secx", MODE_PRIVATE).getString("pending_share_json", "");
                if (share != null && !share.isEmpty()) {
                    pendingShareSent = true;
                    webView.evaluateJavascript("(function(p){var n=0;function go(){n++;if(typeof window.secxShareIncoming==='function'){window.secxShareIncoming(p);return}if(n<60)setTimeout(go,200)}go()})("
                            + share + ")", null);
                }
            }
        } catch (Throwable ignored) {}
        // After readiness, network work starts and a follow-up action runs 1.5 s later on the main
        // thread.
        NetUtil.startOnce(this);
        mainHandler.postDelayed(new WebActionRunnable(this, 19), 1500L);
    }

    /**
     * Opens a URL outside the WebView. Blank or null input is ignored. The scheme is compared in
     * lower case, and a URL without a scheme becomes the string "null" and falls through to the
     * generic view intent.
     */
    public final void openExternalUrl(String url) {
        if (url == null || url.trim().isEmpty()) return;
        Uri u = Uri.parse(url.trim());
        String scheme = String.valueOf(u.getScheme()).toLowerCase(Locale.ROOT);
        if ("intent".equals(scheme)) {
            Intent i;
            try {
                // intent: URLs are parsed into an Intent; one that cannot be parsed is dropped.
                i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (Throwable t) {
                return;
            }
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            // With the component and selector cleared and BROWSABLE added, the parsed intent can
            // only reach activities that accept browsable links, so the URL cannot name a specific
            // component.
            i.setComponent(null);
            i.setSelector(null);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(i);
            } catch (Throwable t) {
                // If nothing handles the intent, an http(s) browser_fallback_url is opened
                // instead. Failing that, when the intent names a package, that package's store
                // listing is opened through a market: URL.
                String fallback = i.getStringExtra("browser_fallback_url");
                if (fallback != null && (fallback.startsWith("https://") || fallback.startsWith("http://"))) {
                    openExternalUrl(fallback);
                } else if (i.getPackage() != null) {
                    openExternalUrl("market://details?id=" + i.getPackage());
                }
            }
            return;
        }
        // Local and script-carrying schemes are never handed to other apps; they return silently.
        if ("javascript".equals(scheme) || "file".equals(scheme) || "content".equals(scheme)
                || "data".equals(scheme) || "blob".equals(scheme)) return;
        Intent in = new Intent(Intent.ACTION_VIEW, u)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Links to our own hosts go to a browser, never back into this app.
        if (("https".equals(scheme) || "http".equals(scheme)) && trustedHosts.contains(String.valueOf(u.getHost()))) {
            // For the app's own hosts a browser package is pinned, so the link does not resolve
            // back into this app.
            String pkg = null;
            try {
                PackageManager pm = getPackageManager();
                // A neutral https probe finds the default browser. If the default is this app or
                // "android" (the system chooser), the first other package that can view the probe
                // is used. If none is found, the intent stays unpinned.
                Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
                        .addCategory(Intent.CATEGORY_BROWSABLE);
                ResolveInfo ri = pm.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
                String resolved = null;
                if (ri != null && ri.activityInfo != null) resolved = ri.activityInfo.packageName;
                if (resolved == null || resolved.equals(getPackageName()) || "android".equals(resolved)) {
                    for (ResolveInfo r : pm.queryIntentActivities(probe, 0)) {
                        if (r.activityInfo != null && !getPackageName().equals(r.activityInfo.packageName)) {
                            pkg = r.activityInfo.packageName;
                            break;
                        }
                    }
                } else {
                    pkg = resolved;
                }
            } catch (Throwable ignored) {}
            if (pkg != null) in.setPackage(pkg);
        }
        try {
            startActivity(in);
        } catch (ActivityNotFoundException e) {
            // With no store app installed, a market: link is retried as the store's https page
            // with the same query, so details?id=x is kept. Other unhandled links get a page
            // toast, and any other error is swallowed.
            if ("market".equals(scheme)) {
                openExternalUrl("https://play.google.com/store/apps/"
                        + (u.getQuery() != null ? "details?" + u.getQuery() : ""));
                return;
            }
            showToast("No app can open this link");
        } catch (Throwable ignored) {}
    }

    /**
     * Asks the page whether its UI has actually rendered; after 4 s the UI is
     * marked ready anyway so a broken page can't leave the splash up forever.
     */
    public final void checkUiReady() {
        // Probing stops once ready, when there is no WebView, or while finishing; the fall-through
        // at the end then clears the pending flag.
        if (!uiReady && webView != null && !isFinishing()) {
            // The timeout is measured from construction, not from the first probe. After 4 s the
            // UI is declared ready with reason "timeout", whatever the page says.
            if (System.currentTimeMillis() - startTime >= 4000L) {
                markUiReady("timeout");
                return;
            }
            // The probe returns '1' or '0'. Pages without SECX_OWNER are ready once they stop
            // loading, and the chat shell is ready at once. Otherwise .bottom-nav must be at least
            // 20 px tall, end below 60% of the viewport and have an opaque background (alpha 0.98
            // or more), and the chat list must not be empty while the document is incomplete.
            // ScriptResultCallback mode 1 gets the answer.
            webView.evaluateJavascript("(function(){try{var d=document,H=d.documentElement;"
                    + "if(!d.body)return'0';"
                    + "if(!window.SECX_OWNER)return d.readyState==='loading'?'0':'1';"
                    + "if(H.classList.contains('secx-chat-shell-active'))return'1';"
                    + "var n=d.querySelector('.bottom-nav');"
                    + "if(!n)return d.readyState==='complete'&&!d.getElementById('chatsList')?'1':'0';"
                    + "var r=n.getBoundingClientRect();"
                    + "if(r.height<20||r.bottom<innerHeight*0.6)return'0';"
                    + "var m=/rgba?\\(([^)]+)\\)/.exec(getComputedStyle(n).backgroundColor||'');"
                    + "if(!m)return'0';"
                    + "var p=m[1].split(/[\\s,\\/]+/).filter(Boolean);"
                    + "if(p.length>3&&parseFloat(p[3])<0.98)return'0';"
                    + "var l=d.getElementById('chatsList');"
                    + "if(!l&&d.readyState==='loading')return'0';"
                    + "if(l&&!l.querySelector('.chat-item-wrapper')&&d.readyState!=='complete')return'0';"
                    + "return'1'}catch(e){return'0'}})()",
                    new ScriptResultCallback(1, this));
            return;
        }
        // Reached only when no probe was sent. The pending flag is cleared here so startReadyCheck
        // can start a later chain.
        uiReadyCheckPending = false;
    }

    /** Runs the script only when the page is idle (no media, typing, call overlay or busy flag). */
    public final void deferUntilIdle(String script, int attempt) {
        // Once the WebView is gone or the activity is finishing, nothing happens, not even a
        // retry.
        if (webView != null && !isFinishing()) {
            // The probe answers 'busy' if any video or audio element plays an active stream, a
            // focused text field holds non-blank text, a call overlay is shown, or
            // window.secxBusy() returns true. BusyRetryCallback gets the answer along with the
            // script and attempt.
            if (!ScreenShare.sharing && !captureRequested) {
                webView.evaluateJavascript(
                        "(function(){try{var m=[].slice.call(document.querySelectorAll('video,audio')).some(function(e){return e.srcObject&&e.srcObject.active});"
                                + "var a=document.activeElement,t=a&&(a.tagName==='TEXTAREA'||a.tagName==='INPUT'||a.isContentEditable)&&String(a.value||a.textContent||'').trim().length>0;"
                                + "var c=!!document.querySelector('.call-overlay.show,.sc-call-overlay.show,#scCallOverlay.show,.call-screen.active,.gc-overlay.show');"
                                + "return (m||t||c||(window.secxBusy&&window.secxBusy()))?'busy':'ok'}catch(e){return 'ok'}})()",
                        new BusyRetryCallback(attempt, this, script));
                return;
            }
            // During sharing or the capture flow the page is not probed. The request is re-posted
            // after 5 s while attempt is below 24, and DelayedScriptRunnable gets the same attempt
            // value.
            if (attempt < 24) {
                mainHandler.postDelayed(new DelayedScriptRunnable(this, script, attempt, 0), 5000L);
            }
        }
    }

    public final void handleAnswerIntent() {
        Intent open = pendingAnswerIntent;
        // The field is cleared before use, so a second call finds nothing.
        pendingAnswerIntent = null;
        if (open == null) return;
        String incomingCallId = open.getStringExtra("call_id");
        String peer = open.getStringExtra("from");
        // Both call_id and from are required; an intent missing either is dropped once it has been
        // cleared.
        if (incomingCallId != null && peer != null) {
            CallService.stopCall(this, null);
            // A ready page gets __secAnswerCall with JSON-quoted arguments, or navigates with them
            // as query parameters if that function is absent. Before readiness the start page
            // loads with the Uri.encode'd values instead.
            if (pageReady) {
                runScript("(function(c,f){if(typeof window.__secAnswerCall==='function')"
                        + "{window.__secAnswerCall(c,f)}else{location.href='/?answer_call='+encodeURIComponent(c)+'&answer_from='+encodeURIComponent(f)}})("
                        + JSONObject.quote(incomingCallId) + "," + JSONObject.quote(peer) + ")");
            } else {
                webView.loadUrl("https://talkly.example/ai.php?answer_call=" + Uri.encode(incomingCallId)
                        + "&answer_from=" + Uri.encode(peer));
            }
        }
    }

    /**
     * Posts WebActionRunnable mode 18 once, 5 s later.
     */
    public final void scheduleReadyCheck() {
        if (readyCheckScheduled) return;
        readyCheckScheduled = true;
        mainHandler.postDelayed(new WebActionRunnable(this, 18), 5000L);
    }

    /**
     * Picks readable system-bar icons from the actual bar colour: each flag follows
     * the luminance of its own bar.
     */
    public final void applySystemBars(int topColor, int bottomColor) {
        // The status bar takes the top colour and the navigation bar is made transparent, so the
        // root layout drawn behind it shows through.
        getWindow().setStatusBarColor(topColor);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 28) {
            try { WindowStyler.clearNavigationDivider(getWindow()); } catch (Throwable ignored) {}
        }
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 29) {
            DeviceCompat.disableNavigationBarContrast(getWindow());
            DeviceCompat.disableStatusBarContrast(getWindow());
        }
        // The decor view keeps the theme background, while rootLayout takes the top colour.
        getWindow().getDecorView().setBackgroundColor(isDarkTheme(this) ? 0xFF122039 : 0xFFFFFFFF);
        if (rootLayout != null) rootLayout.setBackgroundColor(topColor);
        View deco = getWindow().getDecorView();
        int f = deco.getSystemUiVisibility();
        // The light-bar flags ask for dark icons. A white top colour is not dark, so
        // LIGHT_STATUS_BAR is set, and a dark top clears it. With a white top and a black bottom
        // the status icons are dark and the navigation icons light.
        f = !isDarkColor(topColor) ? (f | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                : (f & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // The light navigation-bar flag exists only from API 26; below that the bottom colour has
        // no effect on icons.
        if (sdk >= 26) {
            f = !isDarkColor(bottomColor) ? (f | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                    : (f & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        deco.setSystemUiVisibility(f);
    }

    /**
     * Asks each setup prompt at most once; the one-shot flags stop a second prompt.
     */
    public final void maybeShowSetupPrompts() {
        if (isFinishing()) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("secx", MODE_PRIVATE);
        // Each step sets its ask_* flag before asking, so a dismissed prompt counts as asked. On
        // API 33+ the notification permission comes first and ends this call; the next call moves
        // on to the next step.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
                && !prefs.getBoolean("ask_notif", false)) {
            prefs.edit().putBoolean("ask_notif", true).apply();
            notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
            return;
        }
        WebActionRunnable onAllow;
        String title;
        String message;
        // The battery prompt is shown when the app is not exempt from battery optimisation and
        // ask_batt was never set.
        if (!DiagnosticsLogger.isIgnoringBatteryOptimizations(this) && !prefs.getBoolean("ask_batt", false)) {
            prefs.edit().putBoolean("ask_batt", true).apply();
            onAllow = new WebActionRunnable(this, 14);
            title = "Always get messages and calls";
            message = "Allow Talkly to run in the background without battery restrictions, so messages and calls arrive instantly even when the app is closed.";
        } else {
            // Once full-screen intents are allowed or were already asked about, only the autostart
            // prompt is left. It appears only if DiagnosticsLogger finds an autostart intent and
            // ask_auto is unset, and the call ends either way.
            if (DiagnosticsLogger.canUseFullScreenIntent(this) || prefs.getBoolean("ask_fsi", false)) {
                if (DiagnosticsLogger.autostartIntent(this) != null && !prefs.getBoolean("ask_auto", false)) {
                    prefs.edit().putBoolean("ask_auto", true).apply();
                    showPermissionDialog("Allow autostart",
                            Concat.append(new StringBuilder("Your phone ("), Build.MANUFACTURER,
                                    ") can stop apps in the background. Turn on Autostart / background activity for Talkly so notifications and calls never stop."),
                            new WebActionRunnable(this, 16));
                }
                return;
            }
            // Otherwise the full-screen intent permission is asked for, once.
            prefs.edit().putBoolean("ask_fsi", true).apply();
            onAllow = new WebActionRunnable(this, 15);
            title = "Show incoming calls";
            message = "Allow full-screen notifications so incoming Talkly calls show over the lock screen and other apps.";
        }
        showPermissionDialog(title, message, onAllow);
    }

    /**
     * Clears the last result and releases the recognizer. Errors from destroy are ignored and the
     * field is nulled anyway, so a second call does nothing.
     */
    public final void stopSpeech() {
        speechResult = null;
        SpeechRecognizer recognizer = this.speechRecognizer;
        if (recognizer != null) {
            try {
                recognizer.destroy();
            } catch (Throwable ignored) {}
            this.speechRecognizer = null;
        }
    }

    /**
     * Registers only once per instance. A null ConnectivityManager or a failed registration leaves
     * the flag false, so a later call can try again.
     */
    public final void registerNetworkCallback() {
        if (networkCallbackRegistered) {
            return;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }
            cm.registerNetworkCallback(new NetworkRequest.Builder()
                            .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                    networkCallback = new NetworkChangeCallback(1, this));
            // The flag is set only after registration succeeds; onDestroy relies on it to
            // unregister.
            networkCallbackRegistered = true;
        } catch (Throwable ignored) {}
    }

    /**
     * Toasts are shown by the page, not natively: the text is JSON-quoted into a call to
     * window.showToast, which is skipped if the page has none. Nothing appears without a WebView
     * or text.
     */
    public final void showToast(String text) {
        try {
            if (webView != null && text != null) {
                String js = "window.showToast&&showToast(" + JSONObject.quote(text) + ")";
                webView.post(new EvaluateScriptRunnable(3, this, js));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Requests a runtime permission; once it was asked before and Android won't show the
     * rationale, opens the app's settings page instead and reports false.
     */
    public final void requestPermission(String permission, String askedKey, BooleanCallback callback) {
        Boolean granted;
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            granted = Boolean.TRUE;
        } else {
            // Asks when the permission was never requested under askedKey, or when Android would
            // show a rationale. An already-asked denial without a rationale means the system
            // dialog will not appear, so the settings page opens and the callback gets false.
            if (!getSharedPreferences("secx", MODE_PRIVATE).getBoolean(askedKey, false)
                    || shouldShowRequestPermissionRationale(permission)) {
                // The result arrives later through permissionRequestLauncher, so the callback, key
                // and permission are parked in fields and the method returns without calling back.
                this.permissionResultCallback = callback;
                this.permissionPrefKey = askedKey;
                requestedPermissions = new String[]{permission};
                permissionRequestLauncher.launch(new String[]{permission});
                return;
            }
            try {
                startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                        .setData(Uri.parse("package:" + getPackageName())));
            } catch (Throwable ignored) {}
            granted = Boolean.FALSE;
        }
        // Reached for an already granted permission (true) and for the settings redirect (false);
        // in both cases the callback runs synchronously.
        callback.accept(granted);
    }

    public final void applyThemeColors(String top, boolean paint, String bottom) {
        Integer topColor = parseHexColor(top);
        Integer bottomColor = parseHexColor(bottom);
        // The top colour must parse, or the whole call is ignored.
        if (topColor == null) {
            return;
        }
        // A bottom colour that is invalid or missing reuses the top one, so "#ffffff" with "x"
        // paints both bars white.
        if (bottomColor == null) {
            bottomColor = topColor;
        }
        themeOverridden = true;
        // paint means the page wants its measured colours on the bars, and the theme stays locked
        // to them.
        if (paint) {
            themeLocked = true;
            applySystemBars(topColor, bottomColor);
            return;
        }
        // Without paint the bars fall back to the theme colour, and themeRefresh is queued again
        // 90 ms later. Removing the pending one first turns a burst of calls into one refresh.
        themeLocked = false;
        int c = isDarkTheme(this) ? 0xFF122039 : 0xFFFFFFFF;
        applySystemBars(c, c);
        uiHandler.removeCallbacks(themeRefresh);
        uiHandler.postDelayed(themeRefresh, 90L);
    }

    public final void applyDefaultTheme() {
        // Both bars get the plain theme background, dark or white as isDarkTheme decides.
        int c = isDarkTheme(this) ? 0xFF122039 : 0xFFFFFFFF;
        applySystemBars(c, c);
    }

    /**
     * Tells the page the system theme may have changed and asks it to report bar colours again 120
     * ms later.
     */
    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        runScript("try{document.dispatchEvent(new Event('secx:systemtheme'));setTimeout(function(){window.secxReportBars&&window.secxReportBars()},120)}catch(e){}");
        String theme = getSharedPreferences("secx", MODE_PRIVATE).getString("web_theme", "");
        // Bars are reset only when the app follows the system theme; an explicit dark or light
        // choice keeps its colours.
        if (theme.isEmpty() || "system".equals(theme)) {
            applyDefaultTheme();
        }
        if (webView != null) {
            webView.setBackgroundColor(isDarkTheme(this) ? 0xFF122039 : 0xFFFFFFFF);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The splash controller matches the API level and is installed before super.onCreate;
        // MainActivityCallback modes 0 and 1 are then given to it as its keep condition and exit
        // listener.
        SplashController splash = Build.VERSION.SDK_INT >= 31
                ? new SplashControllerV31(this) : new SplashController(this);
        splash.install();
        super.onCreate(savedInstanceState);
        splash.setKeepCondition(new MainActivityCallback(this, 0));
        splash.setExitListener(new MainActivityCallback(this, 1));
        // Posted 4.6 s after creation, just past the 4 s readiness timeout in checkUiReady.
        mainHandler.postDelayed(new WebActionRunnable(this, 6), 4600L);
        // Themed window background so there is no white flash at start.
        getWindow().setBackgroundDrawable(new ColorDrawable(isDarkTheme(this) ? 0xFF122039 : 0xFFFFFFFF));
        // Screen security and bar colours are applied before any content is set.
        applyScreenSecurity(this);
        applyDefaultTheme();
        // Manifest of the web files bundled in the APK.
        try (InputStream stream = getAssets().open("www/manifest.json")) {
            // Each key under files is copied with its value into WebAssets.bundledFiles. A missing
            // asset or bad JSON leaves the map unchanged.
            JSONObject files = new JSONObject(NetUtil.readStream(stream)).optJSONObject("files");
            if (files != null) {
                Iterator<String> keys = files.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    WebAssets.bundledFiles.put(key, files.optString(key));
                }
            }
        } catch (Throwable ignored) {}
        // A live manifest saved in prefs earlier is applied after the bundled one.
        String liveManifest = getSharedPreferences("secx", MODE_PRIVATE).getString("live_manifest", "");
        if (!liveManifest.isEmpty()) {
            WebAssets.applyLiveManifest(liveManifest);
        }
        // Index of already downloaded files; only entries still present on disk are kept.
        try {
            File indexFile = new File(WebAssets.webDir(this), ".index.json");
            if (indexFile.isFile()) {
                JSONObject index;
                try (InputStream stream = new FileInputStream(indexFile)) {
                    index = new JSONObject(NetUtil.readStream(stream));
                }
                // Index entries whose files are no longer on disk are dropped: if a.js and b.css
                // are indexed but only a.js is present, only a.js goes into storedFiles.
                HashSet present = new HashSet<>();
                WebAssets.collectFiles(WebAssets.webDir(this), WebAssets.webDir(this), present);
                Iterator<String> keys = index.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (present.contains(key)) {
                        WebAssets.storedFiles.put(key, index.optString(key));
                    }
                }
            }
        } catch (Throwable ignored) {}
        try {
            if (WebAssets.storedFiles.size() <= 0) {
                if (getSharedPreferences("secx", MODE_PRIVATE).getString("live_manifest", "").isEmpty()) {
                    File[] cached = WebAssets.webDir(this).listFiles();
                    if (cached != null) {
                        int length = cached.length;
                    }
                }
            }
        } catch (Throwable ignored) {}
        // Set here so static helpers such as dispatchOnlineSync and sendScreenEvent can reach this
        // instance.
        activeInstance = this;
        try {
            // The settings task is handed to the background executor; a rejected submission is
            // ignored.
            NetUtil.executor.execute(new ContextTask(this, 3));
        } catch (Throwable ignored) {}
        SyncService.startIfArmed(this);
        // Committed uploads the last process left unfinished carry on.
        if (TransferManager.hasActiveUploads(this)) TransferService.launch(this);
        // Edge-to-edge: the app draws behind the status and navigation bars.
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= 30) {
            EdgeToEdge.setDecorFits(window, false);
        } else {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        try {
            // A script read from assets that is appended to the boot script. It is empty if the
            // asset cannot be read, so the boot script still installs.
            polyScript = NetUtil.readStream(getAssets().open("ss_poly.js"));
        } catch (Throwable t) {
            polyScript = "";
        }
        webView = new WebView(this);
        // The WebView is not saved with the view hierarchy; onCreate loads a start URL every time.
        webView.setSaveEnabled(false);
        webView.setBackgroundColor(isDarkTheme(this) ? 0xFF122039 : 0xFFFFFFFF);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setOffscreenPreRaster(true);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        // The suffix lets the server tell app traffic from browser traffic, for example "...
        // GalriRelApp/1.2".
        s.setUserAgentString(s.getUserAgentString() + " GalriRelApp/" + App.getAppVersion(this));
        // The page follows its own colour scheme; WebView must not darken it algorithmically.
        if (WebFeatureCheck.isSupported("ALGORITHMIC_DARKENING")) {
            // Reaching this flag needs the support-library boundary object: the framework settings
            // are converted through the glue converter and cast to WebSettingsBoundaryInterface.
            if (!Features.ALGORITHMIC_DARKENING.isSupportedByWebView()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            ((WebSettingsBoundaryInterface) BoundaryCast.cast(WebSettingsBoundaryInterface.class,
                    ((WebkitToCompatConverterBoundaryInterface) GlueHolder.INSTANCE.converter).convertSettings(s)))
                    .setAlgorithmicDarkeningAllowed(false);
        }
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // First-party cookies are kept; third-party cookies are refused for this WebView.
        cm.setAcceptThirdPartyCookies(webView, false);

        JsBridge bridge = jsBridge = new JsBridge(this);
        WebFeatureCheck.isSupported("WEB_MESSAGE_LISTENER");
        // One JsBridge serves all four names, so page code using any of them reaches the same
        // object and state.
        String[] bridgeNames = {"SecXApp", "SecXNative", "AndroidBridge", "GalriRelAndroid"};
        for (int i = 0; i < 4; i++) {
            webView.addJavascriptInterface(bridge, bridgeNames[i]);
        }
        // Install the boot script before the first committed document runs.
        if (WebFeatureCheck.isSupported("DOCUMENT_START_SCRIPT")) {
            try {
                // Guarded by __secxAppBoot so it runs once per document. It marks the document as
                // running in the app and adds bottom padding sized to the navigation inset, which
                // comes from SecXApp.navInset() or from localStorage if that call fails. It then
                // reports theme, bar colours and chat-edge state to SecXApp, each only when it has
                // changed.
                String boot =
                        "(function(){"
                                + "if(window.__secxAppBoot)return;"
                                + "window.__secxAppBoot=1;"
                                + "window.SECX_IS_APP=true;"
                                + "try{document.documentElement.classList.add('secx-app')}catch(e){}"
                                // Fallback padding for the navigation-bar inset.
                                + "try{"
                                + "var H=document.documentElement,N=0;"
                                + "try{N=SecXApp.navInset()}catch(x){N=+(localStorage.getItem('secx_nav_inset')||0)}"
                                + "H.classList.add('secx-app-fb');"
                                + "H.style.setProperty('--secx-app-nav-inset',(N||0)+'px');"
                                + "var S=document.createElement('style');S.id='secx-app-fb-css';"
                                + "S.textContent="
                                + JSONObject.quote(
                                        "html.secx-app-fb:not(.secx-chat-shell-active) body #app{"
                                                + "padding-bottom:var(--secx-app-nav-inset,0px)!important;"
                                                + "box-sizing:border-box!important}"
                                                + "html.secx-app-fb:not(.secx-chat-shell-active)::after{"
                                                + "content:\"\";position:fixed;left:0;right:0;bottom:0;"
                                                + "height:var(--secx-app-nav-inset,0px);"
                                                + "background:var(--secx-app-navbg,#122039);z-index:1;pointer-events:none}"
                                                + "html.secx-app-fb.secx-chat-shell-active body #page-chat-window>.chat-input-bar{"
                                                + "margin-bottom:calc(10px + var(--secx-app-nav-inset,0px))!important}"
                                                + "html.secx-app-fb:not([data-theme=dark]){--secx-app-navbg:#ffffff}")
                                + ";H.appendChild(S)"
                                + "}catch(e){}"
                                // App icon badge clearing on request.
                                + "window.AndroidClearBadge=function(){try{SecXApp.clearBadge()}catch(e){}};"
                                // Capture acknowledgement from JS.
                                + "window.__capAck=function(t){try{SecXApp.capAck(String(t))}catch(e){}};"
                                // (1) theme + accent
                                + "var lastT='';function sendTheme(){try{"
                                + "var h=document.documentElement,t=h.getAttribute('data-theme')||'',"
                                + "m=document.querySelector('meta[name=\"theme-color\"]'),"
                                + "c=m?(m.getAttribute('content')||''):'';"
                                + "var k=t+'|'+c;if(k===lastT)return;lastT=k;"
                                + "SecXApp.setTheme(t,c)}catch(e){}}"
                                // (2) measure the backdrop behind each bar and report it.
                                + "function rgb(s){var m=/rgba?\\(([^)]+)\\)/.exec(s||'');if(!m)return null;"
                                + "var p=m[1].split(/[\\s,\\/]+/).filter(Boolean).map(parseFloat);"
                                + "return [p[0],p[1],p[2],p.length>3?p[3]:1]}"
                                // Gradient backgrounds met on the way, used as part of the change key.
                                + "var G='';"
                                // Flattened opaque colour behind point (x,y): walks up, blending every
                                // semi-transparent layer over the theme's base colour.
                                + "function paint(x,y){var el=document.elementFromPoint(x,y),L=[];while(el&&el.nodeType===1){var cs=getComputedStyle(el),gi=cs.backgroundImage;"
                                + "if(gi&&gi!=='none')G+=gi.length+gi.slice(0,40);var c=rgb(cs.backgroundColor);if(c&&c[3]>0){L.push(c);if(c[3]>=0.995)break}el=el.parentElement}"
                                + "var dark=(document.documentElement.getAttribute('data-theme')==='dark')||(!document.documentElement.getAttribute('data-theme')&&matchMedia('(prefers-color-scheme: dark)').matches);"
                                + "var r=dark?0:255,g=r,b=r;"
                                + "for(var i=L.length-1;i>=0;i--){var a=L[i][3];r=L[i][0]*a+r*(1-a);g=L[i][1]*a+g*(1-a);b=L[i][2]*a+b*(1-a)}"
                                + "function hx(v){v=Math.max(0,Math.min(255,Math.round(v)));return(v<16?'0':'')+v.toString(16)}"
                                + "return '#'+hx(r)+hx(g)+hx(b)}"
                                + "var lastB='',pend=0;"
                                + "function sendBars(){pend=0;try{if(!document.body)return;"
                                + "var w=innerWidth,h=innerHeight;"
                                + "G='';"
                                + "var ins=parseFloat(getComputedStyle(document.documentElement).getPropertyValue('--secx-app-nav-inset'))||0;"
                                + "var top=paint(Math.round(w*0.5),1),bot=paint(Math.round(w*0.5),Math.max(1,h-1-ins));"
                                // paint flag set by the page through data-secx-bars="paint".
                                + "var pf=document.documentElement.getAttribute('data-secx-bars')==='paint'?1:0;"
                                + "var k=top+'|'+bot+'|'+G+'|'+pf;if(k===lastB)return;lastB=k;"
                                + "SecXApp.setBarColors(top,bot,pf)}catch(e){}}"
                                + "function soon(){if(pend)return;pend=setTimeout(function(){requestAnimationFrame(sendBars)},160)}"
                                + "window.secxReportBars=function(){lastB='';sendBars()};"
                                + "var tq=0;document.addEventListener('secx:tonechange',function(){clearTimeout(tq);"
                                + "tq=setTimeout(function(){try{SecXApp.tonesChanged()}catch(e){}},800)});"
                                // Chat edge state, reported only when it changes.
                                + "var lastE=null;function sendEdge(){try{var on=document.documentElement.classList.contains('secx-chat-shell-active');if(on===lastE)return;lastE=on;SecXApp.setChatEdge(on)}catch(e){}}"
                                + "try{new MutationObserver(function(){sendTheme();sendEdge();soon()})"
                                + ".observe(document.documentElement,{attributes:true,attributeFilter:['data-theme','class','style']})"
                                + "}catch(e){}"
                                + "document.addEventListener('DOMContentLoaded',function(){sendTheme();soon();"
                                + "try{new MutationObserver(sendTheme).observe(document.head,{subtree:true,childList:true,attributes:true,attributeFilter:['content']});"
                                + "new MutationObserver(soon).observe(document.body,{subtree:true,childList:true,attributes:true,attributeFilter:['class','style','hidden','open']})"
                                + "}catch(e){}});"
                                + "addEventListener('load',soon);addEventListener('resize',soon);"
                                + "addEventListener('transitionend',soon,true);addEventListener('animationend',soon,true);addEventListener('popstate',soon);"
                                // Re-measure when the page becomes visible again.
                                + "document.addEventListener('visibilitychange',function(){if(!document.hidden){lastB='';soon()}});"
                                // Bounded safety net: re-measure every 2 s, at most 15 times.
                                + "(function(){var n=0,t=setInterval(function(){if(++n>15){clearInterval(t);return}"
                                + "if(!document.hidden)sendBars()},2000)})();"
                                + "try{matchMedia('(prefers-color-scheme: dark)').addEventListener('change',function(){"
                                + "setTimeout(function(){sendTheme();lastB='';sendBars()},60)})"
                                + "}catch(e){}"
                                + "sendTheme();"
                                + "})();";
                // In the boot script, paint() walks up from the element at a point, collects
                // backgrounds with alpha above 0, stops at the first with alpha 0.995 or more, and
                // blends them from the outermost in over white or black. A half-transparent black
                // layer on a light page gives 127.5, rounded to #808080. Bars are sampled at
                // mid-width at y=1 and just above the nav inset. Reports are debounced by 160 ms
                // plus a frame, and a 2 s poll stops after 15 runs.
                DocumentStartScripts.add(webView, boot + polyScript,
                        new HashSet<>(Arrays.asList(new String[]{"https://talkly.example", "https://web.talkly.example"})));
                // The script is added only for the two listed https origins, so other pages in the
                // WebView do not get it; success is recorded only after the call returns.
                docStartInjected = true;
            } catch (Throwable t) {
                Log.w("TalklyApp", "docstart", t);
            }
        }
        // Long-press, navigation, chrome and download events each go to a handler that holds this
        // activity.
        webView.setOnLongClickListener(new ImageLongPressListener(this));
        webView.setWebViewClient(new ShellWebViewClient(this));
        webView.setWebChromeClient(new ShellChromeClient(this));
        webView.setDownloadListener(new DownloadStartListener(this));
        // Service-worker requests get an ActivityHolder client. The framework API is used when the
        // framework supports it; otherwise the WebView support-library path wraps the client in
        // CallbackAdapter and ClientHandler. Each controller is created lazily in the shared
        // ControllerHolder and then reused.
        if (WebFeatureCheck.isSupported("SERVICE_WORKER_BASIC_USAGE")) {
            WorkerControllerState controller = ControllerHolder.INSTANCE;
            ActivityHolder client = new ActivityHolder(this);
            FeatureSupport feature = Features.SERVICE_WORKER_BASIC_USAGE;
            if (feature.isSupportedByFramework()) {
                if (controller.frameworkController == null) {
                    controller.frameworkController = FrameworkWorkers.getController();
                }
                FrameworkWorkers.setClient((ServiceWorkerController) controller.frameworkController, client);
            } else {
                if (!feature.isSupportedByWebView()) {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
                if (controller.boundaryController == null) {
                    controller.boundaryController = FactoryHolder.INSTANCE.getServiceWorkerController();
                }
                ServiceWorkerControllerBoundaryInterface boundaryController =
                        (ServiceWorkerControllerBoundaryInterface) controller.boundaryController;
                CallbackAdapter adapter = new CallbackAdapter(16, client);
                boundaryController.setServiceWorkerClient(new ClientHandler(adapter));
            }
        }
        if (Build.VERSION.SDK_INT >= 26) {
            try { RendererTweaks.apply(webView); } catch (Throwable ignored) {}
        }

        // The WebView fills a FrameLayout root. The root's insets go to MainActivityCallback mode
        // 2, and applySystemBars paints its background.
        rootLayout = new FrameLayout(this);
        rootLayout.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        InsetsListeners.set(rootLayout, new MainActivityCallback(this, 2));
        setContentView(rootLayout);
        // Back presses go through the androidx dispatcher, tied to this activity's lifecycle.
        getOnBackPressedDispatcher().addCallback(this, new androidx.fragment.app.BackPressedHandler(this, true, 1));

        Intent intent = getIntent();
        String startUrl;
        // A deep link is used as the start URL only if it is an AI handoff or https on a trusted host.
        // Anything else opens the default page.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            startUrl = aiHandoffUrl(intent.getData());
            if (startUrl == null) {
                if (isTrustedLink(intent.getData())) {
                    startUrl = intent.getData().toString();
                } else {
                    startUrl = "https://talkly.example/ai.php";
                }
            }
        } else {
            startUrl = "https://talkly.example/ai.php";
        }
        webView.loadUrl(startUrl);

        // A non-null state means the activity was recreated, not freshly launched.
        if (savedInstanceState != null) {
            // Reopen the last chat if it was opened within the last 30 minutes.
            try {
                String openChat = getSharedPreferences("secx", MODE_PRIVATE).getString("last_open_chat", "");
                long openChatAt = getSharedPreferences("secx", MODE_PRIVATE).getLong("last_open_chat_at", 0L);
                // The prefs are cleared before they are used, so the chat is reopened at most
                // once, even if a later step throws.
                clearLastOpenChat();
                // Reopened only within 30 minutes (1,800,000 ms) and only when the cookies hold an
                // auth token, so a chat opened 40 minutes ago is not restored. startChat or
                // startChatWith is retried every 150 ms for up to 40 tries.
                if (openChat != null && !openChat.isEmpty()
                        && System.currentTimeMillis() - openChatAt <= 1800000L
                        && NetUtil.extractAuthToken(NetUtil.buildCookieHeader(this)) != null) {
                    NotifyHelper.cancelChatNotifications(this, openChat);
                    runScriptOnUi("(function(p){var n=0;function go(){n++;try{var s=window.__chatSystem;"
                            + "if(s&&typeof s.startChat==='function'){s.startChat(p);return}"
                            + "if(typeof window.startChatWith==='function'){window.startChatWith(p);return}"
                            + "}catch(e){}if(n<40)setTimeout(go,150)}go()})("
                            + JSONObject.quote(openChat) + ")");
                }
            } catch (Throwable ignored) {}
        } else {
            // A fresh launch forgets any remembered chat.
            clearLastOpenChat();
        }
        // firstLaunch is true, so a VIEW intent is not loaded a second time; the start URL was
        // already taken from it.
        handleIntent(intent, true);
        // Baseline build for refreshSettingsAndBuild. A different build found by a non-live check
        // is then only logged, to take effect at the next start.
        lastWebBuild = getSharedPreferences("secx", MODE_PRIVATE).getString("web_build_seen", "");
        Executor executor = NetUtil.executor;
        // Two start-up actions are queued on the background executor.
        executor.execute(new WebActionRunnable(this, 7));
        executor.execute(new WebActionRunnable(this, 8));
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Screenshot detection on API 34 uses Activity.ScreenCaptureCallback, looked up by name
        // through reflection. A dynamic proxy implements the callback and RecordingCallbackHandler
        // mode 1 receives its calls. Registration runs only when no callback is held, and onStop
        // clears it, so there is one registration per start.
        if (Build.VERSION.SDK_INT >= 34 && captureCallback == null) {
            try {
                Class<?> cbClass = Class.forName("android.app.Activity$ScreenCaptureCallback");
                captureCallback = Proxy.newProxyInstance(cbClass.getClassLoader(), new Class<?>[]{cbClass},
                        new RecordingCallbackHandler(this, 1));
                registerCaptureMethod = Activity.class.getMethod(
                        "registerScreenCaptureCallback", Executor.class, cbClass);
                unregisterCaptureMethod = Activity.class.getMethod(
                        "unregisterScreenCaptureCallback", cbClass);
                // Registration needs the DETECT_SCREEN_CAPTURE permission; when it fails, the
                // wrapped exception lands in the catch below.
                registerCaptureMethod.invoke(this, getMainExecutor(), captureCallback);
                Log.i("TalklyApp", "ScreenCaptureCallback registered");
                // Diagnostics are written once per process, guarded by the static flag.
                if (!captureCallbackLogged) {
                    captureCallbackLogged = true;
                    DiagnosticsLogger.log(this, "capdiag cb=ok");
                }
            } catch (Throwable t) {
                // All three references are dropped on failure, so onStop has nothing to
                // unregister.
                captureCallback = null;
                registerCaptureMethod = null;
                unregisterCaptureMethod = null;
                Log.w("TalklyApp", "ScreenCaptureCallback unavailable (need DETECT_SCREEN_CAPTURE?)", t);
                if (!captureCallbackLogged) {
                    captureCallbackLogged = true;
                    // Reflection wraps the platform's exception, so its cause is logged instead
                    // when there is one. Newlines are flattened so the entry stays on one line.
                    Throwable c = t;
                    if (c instanceof InvocationTargetException
                            && ((InvocationTargetException) c).getCause() != null)
                        c = ((InvocationTargetException) c).getCause();
                    DiagnosticsLogger.log(this, "capdiag cb=fail " + c.getClass().getSimpleName()
                            + ": " + String.valueOf(c.getMessage()).replace('\n', ' '));
                }
            }
        }
        // A MediaStore observer watches external images, including descendant URIs, and
        // ScreenshotWatcher posts its work on mainHandler.
        if (mediaObserver == null) {
            try {
                mediaObserver = new ScreenshotWatcher(this, mainHandler);
                getContentResolver().registerContentObserver(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
                Log.i("TalklyApp", "MediaStore screenshot observer registered");
                if (!observerLogged) {
                    observerLogged = true;
                    String mp = "?";
                    try {
                        // The log records whether image read permission is held: READ_MEDIA_IMAGES
                        // on API 33+ and READ_EXTERNAL_STORAGE before that, or "?" if the check
                        // throws.
                        mp = ContextCompat.checkSelfPermission(this, Build.VERSION.SDK_INT >= 33
                                        ? "android.permission.READ_MEDIA_IMAGES"
                                        : "android.permission.READ_EXTERNAL_STORAGE")
                                == PackageManager.PERMISSION_GRANTED ? "granted" : "denied";
                    } catch (Throwable ignored) {}
                    DiagnosticsLogger.log(this, "capdiag obs=ok media=" + mp);
                }
            } catch (Throwable t) {
                mediaObserver = null;
                Log.w("TalklyApp", "MediaStore screenshot observer unavailable", t);
                if (!observerLogged) {
                    observerLogged = true;
                    DiagnosticsLogger.log(this, "capdiag obs=fail " + t.getClass().getSimpleName()
                            + ": " + String.valueOf(t.getMessage()).replace('\n', ' '));
                }
            }
        }
        // Screen-recording detection on API 35: the WindowManager methods are found by name, and
        // the callback is a proxy implementing Consumer that is handled by
        // RecordingCallbackHandler mode 0.
        if (Build.VERSION.SDK_INT >= 35 && recordingCallback == null) {
            try {
                WindowManager wm = getWindowManager();
                Method add = null;
                // Takes the first public method with that name. If there is none, only a
                // "rec=absent" line is logged.
                for (Method mm : wm.getClass().getMethods())
                    if (mm.getName().equals("addScreenRecordingCallback")) { add = mm; break; }
                if (add == null) {
                    if (!recordingDiagLogged) {
                        recordingDiagLogged = true;
                        DiagnosticsLogger.log(this, "capdiag rec=absent");
                    }
                } else {
                    recordingCallback = Proxy.newProxyInstance(
                            Consumer.class.getClassLoader(),
                            new Class<?>[]{Consumer.class},
                            new RecordingCallbackHandler(this, 0));
                    // The remove method is captured now so onStop can undo the registration; if it
                    // is not found, onStop just drops the reference.
                    for (Method mm : wm.getClass().getMethods()) {
                        if (mm.getName().equals("removeScreenRecordingCallback")) {
                            unregisterRecordingMethod = mm;
                            break;
                        }
                    }
                    Object init = add.invoke(wm, getMainExecutor(), recordingCallback);
                    // add returns the current state, and any result that is not an Integer counts
                    // as 0 (not visible). onRecordingStateChanged(false) then changes nothing if
                    // recording was already off.
                    int initCode = init instanceof Integer ? (Integer) init : 0;
                    if (!recordingDiagLogged) {
                        recordingDiagLogged = true;
                        DiagnosticsLogger.log(this, "capdiag rec=ok init=" + initCode);
                    }
                    // 1 = recording visible
                    onRecordingStateChanged(initCode == 1);
                }
            } catch (Throwable t) {
                recordingCallback = null; unregisterRecordingMethod = null;
                if (!recordingDiagLogged) {
                    recordingDiagLogged = true;
                    Throwable c = t;
                    if (c instanceof InvocationTargetException
                            && ((InvocationTargetException) c).getCause() != null)
                        c = ((InvocationTargetException) c).getCause();
                    DiagnosticsLogger.log(this, "capdiag rec=fail " + c.getClass().getSimpleName()
                            + ": " + String.valueOf(c.getMessage()).replace('\n', ' '));
                }
                Log.w("TalklyApp", "ScreenRecordingCallback unavailable", t);
            }
        }
        // Settings are synced again at most every 30 minutes across starts. The timestamp is set
        // before submitting, so a failed submission still waits a full period.
        long nowSync = System.currentTimeMillis();
        if (nowSync - lastSettingsSyncAt > 30 * 60_000L) {
            lastSettingsSyncAt = nowSync;
            try { NetUtil.executor.execute(new ContextTask(this, 3)); } catch (Throwable ignored) {}
        }
    }

    /**
     * Undoes each registration made in onStart and nulls the fields so the next onStart registers
     * again. Unregister errors are swallowed or only logged.
     */
    @Override
    public final void onStop() {
        if (recordingCallback != null) {
            try {
                if (unregisterRecordingMethod != null)
                    unregisterRecordingMethod.invoke(getWindowManager(), recordingCallback);
            } catch (Throwable ignored) {}
            recordingCallback = null; unregisterRecordingMethod = null;
        }
        if (mediaObserver != null) {
            try { getContentResolver().unregisterContentObserver(mediaObserver); } catch (Throwable ignored) {}
            mediaObserver = null;
        }
        if (captureCallback != null && unregisterCaptureMethod != null) {
            try {
                unregisterCaptureMethod.invoke(this, captureCallback);
            } catch (Throwable t) {
                Log.w("TalklyApp", "capture callback unregister", t);
            }
            captureCallback = null;
            registerCaptureMethod = null;
            unregisterCaptureMethod = null;
        }
        super.onStop();
    }

    /**
     * Starts at most one probe chain: nothing happens if the UI is ready, a probe is in flight, or
     * there is no WebView.
     */
    public final void startReadyCheck() {
        if (!uiReady && !uiReadyCheckPending && webView != null) {
            uiReadyCheckPending = true;
            checkUiReady();
        }
    }

    /**
     * Both keys are removed in one edit; failures are ignored.
     */
    public final void clearLastOpenChat() {
        try {
            getSharedPreferences("secx", MODE_PRIVATE).edit().remove("last_open_chat").remove("last_open_chat_at").apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Reports a screenshot/recording to the page. Events within 2.5 s, or for the same
     * file within 30 s, share one idempotency token.
     */
    public final void fireCaptureEvent(String type, String uri) {
        DiagnosticsLogger.log(this,
                "capdiag fire kind=" + type + " uri=" + (uri != null ? "y" : "n"));
        final String token;
        // The token is chosen under a class-wide lock, so events from different threads or
        // instances agree on one token.
        synchronized (MainActivity.class) {
            long time = System.currentTimeMillis();
            // The same file reported within 30 s of its last report reuses the token and slides
            // the window: file X at 0 s, 20 s and 45 s all share cap_0_1.
            if (uri != null && uri.equals(lastCaptureUri)
                    && captureToken != null && time - lastCaptureUriTime < 30_000) {
                lastCaptureUriTime = time;
            } else if (captureToken != null && time - captureTokenTime <= 2500) {
                // Any event within 2.5 s of the token's creation shares it, and a file it carries
                // becomes the one tracked for the 30 s rule.
                if (uri != null) { lastCaptureUri = uri; lastCaptureUriTime = time; }
            } else {
                // Otherwise a new token is built from the time and an increasing sequence. An
                // event without a file at 50 s, after the example above, gets cap_50000_2.
                captureToken = "cap_" + time + "_" + (++captureTokenSeq);
                captureTokenTime = time;
                if (uri != null) { lastCaptureUri = uri; lastCaptureUriTime = time; }
            }
            token = captureToken;
        }
        // The page's __capAck gets two acknowledgements: one at once with a jsrun- prefix, and one
        // 3 s later with the bare token.
        runScriptOnUi("try{window.__capAck&&window.__capAck('jsrun-" + token + "')}catch(e){}");
        runScriptOnUi("(function(t){setTimeout(function(){try{window.__capAck&&window.__capAck(t)}catch(e){}},3000)})('"
                + token + "')");
        // Waits until one of the page's capture handlers exists, retrying every 250 ms for up to
        // 40 tries. The payload carries kind and the token, plus target, mode and context from
        // SecXCaptureAlerts.context() when present. Handlers are tried in this order:
        // secxCaptureDetected, onSecXCaptureDetected, then a secx:capture DOM event.
        runScriptOnUi("(function(){var n=0;function go(){n++;try{"
                + "var has=(typeof window.secxCaptureDetected==='function')||(typeof window.onSecXCaptureDetected==='function')||!!window.SecXCaptureAlerts;"
                + "if(!has){if(n<40)setTimeout(go,250);return;}"
                + "var payload={kind:" + JSONObject.quote(type) + ",idem:" + JSONObject.quote(token) + "};"
                + "try{var C=window.SecXCaptureAlerts;if(C&&typeof C.context==='function'){var c=C.context()||{};"
                + "if(c.target)payload.target=c.target;if(c.mode)payload.mode=c.mode;if(c.context)payload.context=c.context;}}catch(e){}"
                + "if(typeof window.secxCaptureDetected==='function'){window.secxCaptureDetected(payload);return;}"
                + "if(typeof window.onSecXCaptureDetected==='function'){window.onSecXCaptureDetected(payload);return;}"
                + "window.dispatchEvent(new CustomEvent('secx:capture',{detail:payload}));"
                + "}catch(e){if(n<40)setTimeout(go,250);}}go();})()");
    }

    public final void showPermissionDialog(String title, String body, WebActionRunnable onAllow) {
        try {
            // The dialog theme follows the system night mode, not the web_theme pref that
            // isDarkTheme reads.
            boolean nightMode = (getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            int theme = nightMode
                    ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                    : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
            // Allow runs onAllow, and Not now goes to MainActivityClickListener mode 1. Any
            // failure to build or show is ignored, so no prompt appears.
            new AlertDialog.Builder(this, theme).setTitle(title).setMessage(body).setCancelable(true)
                    .setPositiveButton("Allow", new RunnableClickListener(1, onAllow))
                    .setNegativeButton("Not now", new MainActivityClickListener(this, 1))
                    .show();
        } catch (Throwable ignored) {}
    }

    /**
     * Hands a page download to DownloadManager and saves it under Downloads in a subfolder, with a
     * name guessed from the URL, disposition and MIME type.
     */
    public final void downloadFile(String url, String userAgent, String contentDisposition, String mimeType) {
        try {
            // DownloadManager fetches only http and https, so blob: and data: URLs return here
            // with no fallback.
            if (url.startsWith("blob:") || url.startsWith("data:")) return;
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
            // The WebView's cookies for the URL and the page's user agent are sent along, so the
            // request carries the same session as the page.
            req.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
            req.addRequestHeader("User-Agent", userAgent);
            req.setMimeType(mimeType);
            req.setTitle(filename);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Talkly/" + filename);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            dm.enqueue(req);
            showToast("Downloading " + filename);
        } catch (Throwable t) {
            // Any failure, including a null url or a refused request, falls back to opening the
            // URL externally.
            openExternalUrl(url);
        }
    }

    /**
     * Syncs the web manifest, pulls the app settings from the server and handles a
     * changed web build: reload now (live check) or apply at the next start.
     */
    public final void refreshSettingsAndBuild(boolean live) {
        // Network I/O runs inline here, while UI work is posted with runOnUiThread. The build
        // string syncManifest returns drives the check at the end; an empty one skips it.
        String build = WebAssets.syncManifest(this, live && !uiReady);
        String[] response = NetUtil.sendRequest(this, "GET",
                "/inc/app_settings.php?keys=block_screenshots,capture_alert_blank_on_record,app_only_mode,fcm_client_app_id,fcm_client_api_key,fcm_client_sender_id,fcm_client_project_id",
                null);
        // response[0] holds the status code as text and response[1] the body; only a 200 is
        // parsed.
        if ("200".equals(response[0])) {
            try {
                JSONObject settings = new JSONObject(response[1]).optJSONObject("settings");
                if (settings != null) {
                    // block_screenshots counts as on unless it is exactly "0", so a missing value
                    // means on. Blank-on-record is on only for exactly "1".
                    boolean blockScreenshots = !"0".equals(settings.optString("block_screenshots", "1"));
                    getSharedPreferences("secx", MODE_PRIVATE).edit().putBoolean("block_ss", blockScreenshots).apply();
                    boolean blankRec = "1".equals(settings.optString("capture_alert_blank_on_record", "0"));
                    getSharedPreferences("secx", MODE_PRIVATE).edit().putBoolean("blank_rec", blankRec).apply();
                    // The new flags take effect through a UI-thread action.
                    runOnUiThread(new WebActionRunnable(this, 20));
                    JSONObject firebase = new JSONObject();
                    firebase.put("app_id", settings.optString("fcm_client_app_id"))
                            .put("api_key", settings.optString("fcm_client_api_key"))
                            .put("sender_id", settings.optString("fcm_client_sender_id"))
                            .put("project_id", settings.optString("fcm_client_project_id"));
                    String previous = getSharedPreferences("secx", MODE_PRIVATE).getString("fb_override", "");
                    String override;
                    // An empty app id stores an empty override. When the stored override changes,
                    // fcm_sent is reset in the same edit.
                    if (firebase.optString("app_id").isEmpty()) {
                        override = "";
                    } else {
                        override = firebase.toString();
                    }
                    if (!override.equals(previous)) {
                        getSharedPreferences("secx", MODE_PRIVATE).edit().putString("fb_override", override)
                                .putString("fcm_sent", "").apply();
                    }
                }
            } catch (Throwable t) {
                Log.w("TalklyApp", "settings", t);
            }
        }
        if (build.isEmpty()) {
            return;
        }
        // The new build is stored as seen before the comparison, so the next live check compares
        // against it.
        String seen = getSharedPreferences("secx", MODE_PRIVATE).getString("web_build_seen", "");
        getSharedPreferences("secx", MODE_PRIVATE).edit().putString("web_build_seen", build).apply();
        // Live checks compare with the stored web_build_seen, non-live checks with this instance's
        // lastWebBuild. With seen "a" and a live build "b", the page reloads through
        // EvaluateScriptRunnable mode 2 unless a reload is already running. A non-live "b" against
        // lastWebBuild "a" is only logged.
        if (live ? !seen.isEmpty() && !build.equals(seen) : !lastWebBuild.isEmpty() && !build.equals(lastWebBuild)) {
            if (live && !buildReloading) {
                Log.i("TalklyApp", "web build changed " + (!live ? lastWebBuild : seen) + " -> " + build
                        + ": reloading");
                runOnUiThread(new EvaluateScriptRunnable(2, this, build));
                return;
            }
            Log.i("TalklyApp", "web build changed -> " + build + ": applied at next start");
            return;
        }
        // For an unchanged or first-known build, a live check or an empty baseline takes the build
        // as lastWebBuild.
        if (lastWebBuild.isEmpty() || live) {
            lastWebBuild = build;
        }
    }

    /**
     * Routes an incoming intent (notification tap, deep link, share, call answer)
     * into the web UI.
     */
    public final void handleIntent(Intent intent, boolean firstLaunch) {
        // Intents without an action are ignored.
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        if ("com.galrirel.OPEN_CHAT".equals(action)) {
            String chat = intent.getStringExtra("chat");
            if (chat != null && !chat.isEmpty()) {
                NotifyHelper.cancelChatNotifications(this, chat);
                try {
                    // The chat and time are remembered so that a recreated activity can reopen the
                    // chat within 30 minutes.
                    getSharedPreferences("secx", MODE_PRIVATE).edit().putString("last_open_chat", chat)
                            .putLong("last_open_chat_at", System.currentTimeMillis()).apply();
                } catch (Throwable ignored) {}
                // Opens the chat through __chatSystem.startChat or startChatWith, polling every
                // 150 ms for up to 40 tries, about 6 s.
                runScriptOnUi("(function(p){var n=0;function go(){n++;try{var s=window.__chatSystem;"
                        + "if(s&&typeof s.startChat==='function'){s.startChat(p);return}"
                        + "if(typeof window.startChatWith==='function'){window.startChatWith(p);return}"
                        + "}catch(e){}if(n<40)setTimeout(go,150)}go()})(" + JSONObject.quote(chat) + ")");
            }
        } else if ("com.galrirel.OPEN_BACKUP".equals(action)) {
            // A ready page navigates in place; otherwise the start page loads with open=backup.
            // Without a WebView nothing happens.
            if (pageReady) runScript("location.href='/?open=backup'");
            else if (webView != null) webView.loadUrl("https://talkly.example/ai.php?open=backup");
        } else if ("com.galrirel.ANSWER".equals(action)) {
            // Ask for microphone (and camera for video) before answering.
            pendingAnswerIntent = intent;
            // The intent is parked before any request, so handleAnswerIntent finds it whether it
            // runs now or after the permission result. The camera is requested only for video
            // calls.
            ArrayList<String> need = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED)
                need.add("android.permission.RECORD_AUDIO");
            if (intent.getBooleanExtra("video", false)
                    && ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED)
                need.add("android.permission.CAMERA");
            // With every needed permission already held, the call is answered at once.
            if (need.isEmpty()) handleAnswerIntent();
            else answerPermissionLauncher.launch(need.toArray(new String[0]));
        } else if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null && !firstLaunch) {
            // Later VIEW intents follow the same rules as the start URL, but an untrusted link is
            // ignored rather than loading the default page.
            String ai = aiHandoffUrl(intent.getData());
            if (ai != null) webView.loadUrl(ai);
            else if (isTrustedLink(intent.getData()))
                webView.loadUrl(intent.getData().toString());
        } else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // Shares are processed on the background executor.
            NetUtil.executor.execute(new TaskRunnable(this, 26, intent));
        }
    }

    /**
     * Leaves the full-screen custom view, or does nothing if none is shown.
     */
    public final void hideCustomView() {
        if (customView == null) return;
        try {
            ((FrameLayout) getWindow().getDecorView()).removeView(customView);
        } catch (Throwable ignored) {}
        // customView is cleared even if removal failed, so a second call returns early.
        customView = null;
        try {
            getWindow().getDecorView().setSystemUiVisibility(savedSystemUiFlags);
        } catch (Throwable ignored) {}
        // The callback is taken and its field cleared before it runs, so it is invoked once.
        WebChromeClient.CustomViewCallback cb = customViewCallback;
        customViewCallback = null;
        if (cb != null) try {
            cb.onCustomViewHidden();
        } catch (Throwable ignored) {
        }
    }

    /** Native replacement for the page's alert/confirm/prompt dialogs. */
    public final void showJsDialog(String msg, boolean isConfirm, String defVal,
                                   JsResult res, JsPromptResult promptRes) {
        // While the activity is finishing, no dialog is shown and both results are cancelled,
        // because the page's script waits until its JsResult is answered.
        if (isFinishing()) {
            if (res != null) res.cancel();
            if (promptRes != null) promptRes.cancel();
            return;
        }
        // Colours follow isDarkTheme, and sizes are in dp scaled by the display density.
        final boolean dark = isDarkTheme(this);
        final float d = getResources().getDisplayMetrics().density;
        final int textMain = dark ? 0xFFFFFFFF : 0xFF000000;
        final int textSub  = dark ? 0xC7FFFFFF : 0xB8000000;
        final int hair     = dark ? 0x29FFFFFF : 0x2E000000;
        String m = msg == null ? "" : msg;
        // A leading line followed by a blank line becomes the title; short one-line
        // messages are shown as the title alone.
        String title, body;
        // "Delete chat?\n\nThis cannot be undone" gives the title "Delete chat?" with the rest as
        // body, and "Saved" becomes a title alone. A long or multi-line message without an early
        // blank line gets "Confirm" or a fixed app title, with the whole text as body. A blank
        // line at index 0 or beyond 90 does not split.
        int bb = m.indexOf("\n\n");
        if (bb > 0 && bb <= 90) {
            title = m.substring(0, bb);
            body = m.substring(bb + 2);
        } else if (m.length() <= 90 && m.indexOf('\n') < 0) {
            title = m;
            body = "";
        } else {
            title = isConfirm ? "Confirm" : "Talkly";
            body = m;
        }

        // A plain Dialog with no system title. The card's rounded background, clipped to its
        // outline, gives the visible shape.
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(dark ? 0xF52C2C2E : 0xF5FFFFFF);
        bg.setCornerRadius(d * 14.0F);
        card.setBackground(bg);
        card.setClipToOutline(true);

        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        int tp = (int) (16.0F * d);
        txt.setPadding(tp, (int) (d * 19.0F), tp, tp);
        TextView tv = new TextView(this);
        tv.setText(title); tv.setTextColor(textMain); tv.setTextSize(17f); tv.setGravity(Gravity.CENTER);
        tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        txt.addView(tv);
        if (!body.isEmpty()) {
            TextView bv = new TextView(this);
            bv.setText(body); bv.setTextColor(textSub); bv.setTextSize(13f); bv.setGravity(Gravity.CENTER);
            bv.setPadding(0, (int) (4.0F * d), 0, 0);
            txt.addView(bv);
        }
        // Only prompts get an input field, filled with the default value or left empty.
        final EditText input = promptRes != null ? new EditText(this) : null;
        if (input != null) {
            input.setText(defVal == null ? "" : defVal); input.setSingleLine(true); input.setTextSize(14f);
            input.setTextColor(textMain);
            GradientDrawable ibg = new GradientDrawable();
            ibg.setColor(dark ? 0x59000000 : 0xD9FFFFFF);
            ibg.setStroke(Math.max(1, (int) d), dark ? 0x33FFFFFF : 0x2E000000);
            float radius = d * 8.0F;
            ibg.setCornerRadius(radius);
            input.setBackground(ibg);
            int ip = (int) (10.0F * d);
            int iv = (int) radius;
            input.setPadding(ip, iv, ip, iv);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ilp.topMargin = (int) (12.0F * d);
            txt.addView(input, ilp);
        }
        card.addView(txt);

        View hr = new View(this); hr.setBackgroundColor(hair);
        int hairWidth;
        // The divider is half a dp thick and at least 1 px; at density 3 it is 1 px.
        card.addView(hr, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, hairWidth = (int) (d / 2.0F))));

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        // done is a one-element array, so every listener made here shares one mutable flag through
        // PromptDialogResult.
        final boolean[] done = {false};
        final PromptDialogResult submit = new PromptDialogResult(done, promptRes, input, res, dlg);
        // A confirm shows Cancel then OK; alerts and prompts show only OK. The last button uses
        // medium weight.
        String[] labels = isConfirm ? new String[]{"Cancel", "OK"} : new String[]{"OK"};
        for (int i = 0; i < labels.length; i++) {
            if (i > 0) {
                View vr = new View(this); vr.setBackgroundColor(hair);
                btnRow.addView(vr, new LinearLayout.LayoutParams(Math.max(1, hairWidth),
                        LinearLayout.LayoutParams.MATCH_PARENT));
            }
            TextView b = new TextView(this);
            b.setText(labels[i]); b.setTextColor(0xFF0A84FF); b.setTextSize(17f); b.setGravity(Gravity.CENTER);
            int buttonHeight = (int) (d * 44.0F);
            b.setMinHeight(buttonHeight);
            if (i == labels.length - 1)
                b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            TypedValue ov = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ov, true);
            b.setBackgroundResource(ov.resourceId);
            // Only the first button of a confirm cancels; every other button submits.
            final boolean cancel = isConfirm && i == 0;
            b.setOnClickListener(new PromptPositiveListener(submit, cancel));
            btnRow.addView(b, new LinearLayout.LayoutParams(0, buttonHeight, 1.0F));
        }
        card.addView(btnRow);

        dlg.setContentView(card);
        dlg.setCancelable(true);
        // Cancelling with back or an outside tap goes through PromptCancelListener, which shares
        // the same result object.
        dlg.setOnCancelListener(new PromptCancelListener(submit, isConfirm, promptRes));
        Window dw = dlg.getWindow();
        if (dw != null) {
            dw.setBackgroundDrawable(new ColorDrawable(0x00000000));
            // Width is 270 dp, capped at 82% of the screen: at density 3 on a 1080 px screen, 810
            // px wins over 885.
            dw.setLayout((int) Math.min(270.0F * d, getResources().getDisplayMetrics().widthPixels * 0.82F),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            dw.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dw.setDimAmount(0.38F);
            // Blurring behind the dialog needs API 31; older versions only dim.
            if (Build.VERSION.SDK_INT >= 31) {
                dw.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                dw.getAttributes().setBlurBehindRadius((int) (d * 8.0F));
            }
        }
        // If show() throws, the result is answered with false, so the page does not wait on a
        // dialog that never appeared.
        try { dlg.show(); } catch (Throwable t) { submit.accept(Boolean.FALSE); }
    }

    @Override
    public final void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // Selections outside editable fields are cleared; edit fields keep their menu.
        if (editHandled || webView == null) return;
        // editHandled or a missing WebView skips all checks, and a native hit test on an edit
        // field ends them without asking the page.
        WebView.HitTestResult hr = webView.getHitTestResult();
        if (hr != null && hr.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE) return;
        // The page script returns 'edit' when the focus or the selection's anchor is inside an
        // input, textarea or contenteditable element. Otherwise it removes all ranges and returns
        // 'x'. ScriptResultCallback mode 2 gets the answer together with this ActionMode.
        webView.evaluateJavascript(
                "(function(){try{var a=document.activeElement;if(a&&(a.tagName==='INPUT'||a.tagName==='TEXTAREA'||a.isContentEditable))return 'edit';"
                        + "var s=getSelection();if(s&&s.rangeCount){var n=s.anchorNode;n=n&&(n.nodeType===1?n:n.parentElement);"
                        + "if(n&&n.closest&&n.closest('input,textarea,[contenteditable=\"\"],[contenteditable=true],[contenteditable=plaintext-only]'))return 'edit';"
                        + "s.removeAllRanges()}return 'x'}catch(e){return 'x'}})()",
                new ScriptResultCallback(2, mode));
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent. handleIntent runs with firstLaunch
        // false, so VIEW links are loaded too.
        setIntent(intent);
        handleIntent(intent, false);
    }

    /**
     * Unregisters the network callback only when its registration succeeded, then resets the flag.
     */
    @Override
    public final void onDestroy() {
        if (networkCallbackRegistered) {
            try { ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback); }
            catch (Throwable ignored) {}
            networkCallbackRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // App.started is false while paused, and pausedAt records the time for the 15 s check in
        // onResume.
        App.started = false;
        pausedAt = System.currentTimeMillis();
        if (webView != null) {
            runScript("try{window.secxAppLockPause&&window.secxAppLockPause()}catch(e){}");
        }
        // Cookies are flushed to storage at every pause.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        App.started = true;
        // The page's app-lock resume hook runs on each resume when a WebView exists.
        if (webView != null) {
            webView.onResume();
            runScript("try{window.secxAppLockResume&&window.secxAppLockResume()}catch(e){}");
        }
        // On resumes after the first, once the page is ready, an action runs 700 ms later.
        if (resumedOnce && pageReady) {
            mainHandler.postDelayed(new WebActionRunnable(this, 10), 700L);
        }
        // Back after more than 15 s in the background (and not from the capture flow).
        boolean refreshAfterPause = resumedOnce && pausedAt > 0L
                && System.currentTimeMillis() - pausedAt > 15000L && !captureRequested;
        // refreshAfterPause was computed before this flag is set, so the first resume never counts
        // as a return from background. If the activity paused at 0 and resumed at 20 s, 20000 >
        // 15000 and action 11 runs on the executor.
        resumedOnce = true;
        NetUtil.startOnce(this);
        SyncService.startIfArmed(this);
        if (refreshAfterPause) NetUtil.executor.execute(new WebActionRunnable(this, 11));
        NetUtil.executor.execute(new WebActionRunnable(this, 12));
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
