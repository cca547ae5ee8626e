/*
 * Exposes native Android features to the page in a WebView: each @JavascriptInterface method can
 * be called from JavaScript, and WebView invokes those methods on a background thread rather than
 * the main thread. Work that touches views, dialogs or activities is therefore posted with
 * runOnUiThread, slower work goes to NetUtil.executor, and simple queries answer straight from
 * preferences, static service fields or system managers. Results reach the page either as JSON
 * strings returned synchronously or, for asynchronous actions, through script that calls a window
 * function whose name the page passed as a token. Many methods catch every Throwable and return a
 * fixed fallback instead of throwing into the page, and several methods are aliases that delegate
 * to one implementation.
 */
package app.bridge;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import androidx.biometric.BiometricManager;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.galrirel.app.App;
import com.galrirel.app.CallService;
import com.galrirel.app.LiveLocationService;
import com.galrirel.app.MainActivity;
import com.galrirel.app.ScreenShare;
import com.galrirel.app.SyncService;
import com.galrirel.app.SyncWatchdog;

import reminders.ReminderStore;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class JsBridge {

    // Callback names passed in from the page must be plain JS identifiers.
    public static final Pattern identifierPattern = Pattern.compile("^[A-Za-z_$][A-Za-z0-9_$.]{0,80}$");
    /**
     * Every bridge call uses this activity as its Context, as the target of runOnUiThread and as
     * the runner of page script; it is set once at construction.
     */
    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds the success JSON for one fix: ok, lat and lng are always present, but accuracy
     * appears only when the fix reports one, so the page must treat it as optional. Any failure
     * while building, such as a null location, yields the same fixed error object that
     * getLiveLocation returns, so both paths share one result shape.
     */
    public static String locationToJson(Location location) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("ok", true).put("lat", location.getLatitude()).put("lng", location.getLongitude());
            if (location.hasAccuracy()) {
                obj.put("accuracy", location.getAccuracy());
            }
            return obj.toString();
        } catch (Throwable unused) {
            return "{\"ok\":false,\"error\":\"unavailable\"}";
        }
    }

    /**
     * Posts a numbered ActionRunnable action to the UI thread; the number selects the action, and
     * the same class serves the other numbered actions in this file, some of which run on the
     * executor instead.
     */
    @android.webkit.JavascriptInterface
    public void addHomeShortcut() {
        activity.runOnUiThread(new ActionRunnable(this, 4));
    }

    @android.webkit.JavascriptInterface
    public boolean areNotificationsEnabled() {
        // Reads the app-level notification switch through NotificationManagerCompat;
        // hasNotificationPermission and notificationsEnabled are separate entry points that return
        // the same value.
        return new NotificationManagerCompat(activity).areNotificationsEnabled();
    }

    @android.webkit.JavascriptInterface
    public void askNotificationPermission() {
        // Delegates to requestNotifications, as requestNotificationPermission also does, so all
        // three names lead to the same UI-thread action.
        requestNotifications();
    }

    @android.webkit.JavascriptInterface
    public String backgroundStatus() {
        // Returns the same diagnostic JSON as info.
        return info();
    }

    @android.webkit.JavascriptInterface
    public void backupNotify(String token) {
        // Passes false to MediaNotifier.onJobStatus, while restoreNotify passes true for the same
        // kind of token; that boolean is the only difference between the two entry points.
        MediaNotifier.onJobStatus(activity, token, false);
    }

    @android.webkit.JavascriptInterface
    public void biometricAuth(String token) {
        // The token is later used as a window function name, so it is checked against the
        // identifier pattern first; a null or invalid token drops the request silently, with no
        // reply to the page.
        if (!isValidIdentifier(token)) {
            return;
        }
        activity.runOnUiThread(new BridgeActionTask(this, token, 0));
    }

    @android.webkit.JavascriptInterface
    public boolean biometricAvailable() {
        try {
            // canAuthenticate returns BiometricManager.BIOMETRIC_SUCCESS, which is 0, only when
            // biometric authentication can be used now; every other status, and any exception,
            // maps to false.
            return BiometricManager.from(activity).canAuthenticate() == 0;
        } catch (Throwable unused) {
            return false;
        }
    }

    /**
     * Accepts a leading letter, underscore or dollar sign followed by at most 80 letters, digits,
     * underscores, dollar signs or dots, so the longest accepted token has 81 characters and
     * dotted paths like ns.cb pass. For example cb1 passes, while 1cb, a-b or any token containing
     * a quote is rejected; null returns false before the matcher runs.
     */
    public static boolean isValidIdentifier(String str) {
        return str != null && identifierPattern.matcher(str).matches();
    }

    /**
     * Maps a runtime permission to the three states the page expects. A granted permission wins
     * outright; otherwise denied is reported only when the asked-before flag under the given
     * preference key is set and the system no longer wants a rationale shown, which after an
     * earlier request usually means the user declined to be asked again. Example: flag unset gives
     * prompt; flag set and rationale true gives prompt; flag set and rationale false gives denied.
     */
    public final String permissionState(String str, String key) {
        Activity request = activity;
        if (ContextCompat.checkSelfPermission(request, str) == PackageManager.PERMISSION_GRANTED) {
            return "granted";
        }
        return App.getPrefs(request).getBoolean(key, false)
                && !request.shouldShowRequestPermissionRationale(str) ? "denied" : "prompt";
    }

    /**
     * Sends an asynchronous result by calling window[token] with a single argument: a JSON object
     * holding type plus optional text and code, serialized and then quoted with JSONObject.quote,
     * so the function receives a string it has to parse. The try/catch inside the script keeps a
     * missing or throwing callback from becoming a page error, and the Java catch swallows JSON or
     * script failures.
     */
    public final void invokeWebCallback(String token, String mode, String message, String code) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", mode);
            if (message != null) {
                obj.put("text", message);
            }
            if (code != null) {
                obj.put("code", code);
            }
            activity.runScript("try{window['" + token + "'](" + JSONObject.quote(obj.toString()) + ")}catch(e){}");
        } catch (Throwable unused) {
        }
    }

    @android.webkit.JavascriptInterface
    public String cacheInfo() {
        try {
            // Reports WebAssets state: the web root in use, the stored and bundled file counts,
            // and the hit and miss counters; any failure returns an empty object.
            return new JSONObject().put("web", WebAssets.webRoot).put("stored", WebAssets.storedFiles.size())
                    .put("bundled", WebAssets.bundledFiles.size()).put("storedHits", WebAssets.storedHits)
                    .put("bundledHits", WebAssets.bundledHits).put("misses", WebAssets.missCount).toString();
        } catch (Throwable unused) {
            return "{}";
        }
    }

    @android.webkit.JavascriptInterface
    public void callEnded() {
        try {
            // The ongoing-call notification is cleared first, and its failure is ignored so that
            // audio routing is still reset afterwards.
            CallService.clearOngoingCall(activity);
        } catch (Throwable ignored) {
        }
        routeAudio(false);
        // Below API 31 routeAudio leaves the mode in communication; an ended call sets it back.
        if (Build.VERSION.SDK_INT < 31) {
            try { ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL); }
            catch (Throwable ignored) {}
        }
    }

    @android.webkit.JavascriptInterface
    public void callOngoing(String name, boolean video) {
        // Two-argument form for pages without an avatar; it forwards an empty string.
        callOngoing(name, video, "");
    }

    @android.webkit.JavascriptInterface
    public void callOngoing(String name, boolean video, String avatar) {
        try {
            // A null avatar becomes an empty string before reaching CallService.
            CallService.showOngoingCallNotification(activity, name, avatar == null ? "" : avatar, video);
        } catch (Throwable unused) {
        }
    }

    @android.webkit.JavascriptInterface
    public String cameraPermission() {
        // Camera state uses cam_asked as its asked-before flag, the same key
        // requestCameraPermission passes on.
        return permissionState("android.permission.CAMERA", "cam_asked");
    }

    @android.webkit.JavascriptInterface
    public void cancelNotification(String token) {
        try {
            // Null or empty tokens are ignored; the cancellation itself runs on the shared
            // executor, off the bridge thread.
            if (token != null && !token.isEmpty()) {
                NetUtil.executor.execute(new BridgeActionTask(this, token, 7));
            }
        } catch (Exception ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public void cancelReminder(String id) {
        try {
            Context ctx = activity;
            if (id == null || id.isEmpty()) {
                return;
            }
            // The reminder entry leaves the secx_reminders preferences before the alarm is
            // cancelled, so it is removed even if the AlarmManager step fails. The alarm is
            // matched through ReminderStore.reminderIntent, so that method has to build the same
            // intent that was used when scheduling.
            ctx.getSharedPreferences("secx_reminders", Context.MODE_PRIVATE).edit().remove(id).apply();
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(ReminderStore.reminderIntent(ctx, id));
            }
        } catch (Throwable ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public void capAck(String stage) {
        try {
            if (stage == null) return;
            // Line breaks become spaces so each entry stays on one log line; the text is then
            // trimmed and capped at 80 characters, so a 120-character stage logs only its first
            // 80, and blank input logs nothing.
            String clean = stage.replace('\n', ' ').replace('\r', ' ').trim();
            if (clean.isEmpty()) return;
            if (clean.length() > 80) clean = clean.substring(0, 80);
            DiagnosticsLogger.log(activity, "capdiag " + clean);
        } catch (Throwable ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public void clearAppCache() {
        // Cache clearing and its completion signal are separate calls, each posted to the UI
        // thread as a differently numbered WebActionRunnable bound to the activity.
        activity.runOnUiThread(new WebActionRunnable(activity, 0));
    }

    @android.webkit.JavascriptInterface
    public void clearAppCacheDone() {
        activity.runOnUiThread(new WebActionRunnable(activity, 5));
    }

    @android.webkit.JavascriptInterface
    public void clearBadge() {
        // Runs on the executor rather than the UI thread.
        NetUtil.executor.execute(new ActionRunnable(this, 1));
    }

    @android.webkit.JavascriptInterface
    public void clearImePad() {
        // Alias that runs the same layout-reset script as forceImePadClear.
        forceImePadClear();
    }

    @android.webkit.JavascriptInterface
    public String contactsPermission() {
        // Same logic as permissionState, written out for READ_CONTACTS with contacts_asked as the
        // asked-before flag; info also includes this value.
        Activity request = activity;
        if (ContextCompat.checkSelfPermission(request, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
            return "granted";
        }
        return App.getPrefs(request).getBoolean("contacts_asked", false)
                && !request.shouldShowRequestPermissionRationale("android.permission.READ_CONTACTS") ? "denied" : "prompt";
    }

    @android.webkit.JavascriptInterface
    public void download(String url) {
        // Without a filename, null is passed on, and the download task receives no name from this
        // call.
        download(url, null);
    }

    @android.webkit.JavascriptInterface
    public void download(String url, String filename) {
        // Null or blank URLs are dropped before any UI work is posted.
        if (url != null && !url.trim().isEmpty()) {
            activity.runOnUiThread(new WebActionTask(this, url, filename, 5));
        }
    }

    /**
     * Routes call audio to or away from the loudspeaker. Below API 31 it uses the legacy pair of
     * communication mode and speakerphone flag. From API 31, switching the speaker off clears any
     * chosen communication device. Switching it on searches the available communication devices
     * for the built-in speaker, selects the first match and returns. Only when no such device is
     * listed does it fall back to the speakerphone switch. Any failure, including a missing
     * AudioManager, leaves routing unchanged and is not reported.
     */
    public final void routeAudio(boolean useSpeaker) {
        try {
            AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (audio == null) {
                return;
            }
            if (Build.VERSION.SDK_INT < 31) {
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audio.setSpeakerphoneOn(useSpeaker);
            } else if (!useSpeaker) {
                audio.clearCommunicationDevice();
            } else {
                int idx = 0;
                // Copying the list to an array lets the loop index through it; the loop stops at
                // the first TYPE_BUILTIN_SPEAKER entry.
                AudioDeviceInfo[] devices = audio.getAvailableCommunicationDevices().toArray(new AudioDeviceInfo[0]);
                while (idx < devices.length) {
                    AudioDeviceInfo device = devices[idx];
                    if (device.getType() != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        idx++;
                        continue;
                    } else {
                        audio.setCommunicationDevice(device);
                        return;
                    }
                }
                // Reached only when the loop found no built-in speaker.
                audio.setSpeakerphoneOn(true);
            }
        } catch (Throwable e) {
        }
    }

    @android.webkit.JavascriptInterface
    public void exitApp() {
        activity.runOnUiThread(new ActionRunnable(this, 3));
    }

    @android.webkit.JavascriptInterface
    public String fcmToken() {
        // Returns the stored FCM token, or an empty string when none is saved; getFcmToken and
        // info's fcm flag read the same preference.
        return App.getPrefs((Context) activity).getString("fcm_token", "");
    }

    @android.webkit.JavascriptInterface
    public void forceImePadClear() {
        // Resets the page's keyboard-open layout. It sets --zoomed-vh only when
        // window.__secxFullLayoutH exists, and sets --vvh and --secx-vvh to that height, or to
        // innerHeight when it is missing. It then removes the keyboard-open class from html, body,
        // #app and #page-chat-window and fires secx:ime-cleared so page code can react. The whole
        // script sits in try/catch, so an error partway stops only the remaining steps.
        activity.runScript("try{window.__secxFullLayoutH&&document.documentElement.style.setProperty('--zoomed-vh',Math.round(window.__secxFullLayoutH)+'px');document.documentElement.style.setProperty('--vvh',Math.round(window.__secxFullLayoutH||innerHeight)+'px');document.documentElement.style.setProperty('--secx-vvh',Math.round(window.__secxFullLayoutH||innerHeight)+'px');document.documentElement.classList.remove('keyboard-open');document.body&&document.body.classList.remove('keyboard-open');var a=document.getElementById('app');if(a)a.classList.remove('keyboard-open');var c=document.getElementById('page-chat-window');if(c)c.classList.remove('keyboard-open');window.dispatchEvent(new Event('secx:ime-cleared'));}catch(e){}");
    }

    @android.webkit.JavascriptInterface
    public String getAppIcon() {
        try {
            // Checks the stored icon against the first 12 entries of ReplyQueue.themeNames. A
            // value not among them, a null, or any exception such as an array shorter than 12
            // yields original, so the result is always a listed name or original.
            String current = App.getPrefs((Context) activity).getString("app_icon", "original");
            if (current != null) {
                String[] options = ReplyQueue.themeNames;
                int idx = 0;
                while (idx < 12) {
                    if (options[idx].equals(current)) {
                        return current;
                    }
                    idx++;
                }
            }
            return "original";
        } catch (Throwable unused) {
            return "original";
        }
    }

    @android.webkit.JavascriptInterface
    public void getClipboardText(String token) {
        // Clipboard reads are posted to the UI thread, carrying the validated token into
        // BridgeActionTask.
        if (!isValidIdentifier(token)) {
            return;
        }
        activity.runOnUiThread(new BridgeActionTask(this, token, 5));
    }

    @android.webkit.JavascriptInterface
    public void getContacts(String token) {
        if (!isValidIdentifier(token)) {
            return;
        }
        activity.runOnUiThread(new BridgeActionTask(this, token, 4));
    }

    @android.webkit.JavascriptInterface
    public void getCurrentLocation(String token) {
        if (!isValidIdentifier(token)) {
            return;
        }
        // Like the other token-based requests, the token is validated before BridgeActionTask
        // receives it on the UI thread.
        activity.runOnUiThread(new BridgeActionTask(this, token, 1));
    }

    @android.webkit.JavascriptInterface
    public String getFcmToken() {
        return fcmToken();
    }

    @android.webkit.JavascriptInterface
    public String getLiveLocation() {
        try {
            // Answers from the static fields LiveLocationService keeps for its latest fix, so no
            // new location request is made here; until the service has a fix, the fixed error
            // object is returned. ts is passed through unconverted, whereas liveLocationStatus
            // divides its times by 1000.
            if (!LiveLocationService.hasFix) {
                return "{\"ok\":false,\"error\":\"unavailable\"}";
            }
            return new JSONObject().put("ok", true).put("lat", LiveLocationService.latitude)
                    .put("lng", LiveLocationService.longitude).put("accuracy", LiveLocationService.accuracy)
                    .put("ts", LiveLocationService.lastFixTimeMillis).toString();
        } catch (Throwable unused) {
            return "{\"ok\":false,\"error\":\"unavailable\"}";
        }
    }

    @android.webkit.JavascriptInterface
    public String getNotificationReaders() {
        // Both reader-list methods return the JSON from NotificationReaders unchanged.
        return NotificationReaders.listNotificationPackagesJson((Context) activity);
    }

    @android.webkit.JavascriptInterface
    public boolean hasNotificationPermission() {
        return new NotificationManagerCompat(activity).areNotificationsEnabled();
    }

    @android.webkit.JavascriptInterface
    public String info() {
        try {
            // Builds a diagnostic snapshot from build info, preferences, WebAssets counters and
            // permission checks. fcm is true only when a non-empty token is stored, and
            // block_screenshots defaults to true and blank_on_record to false when unset. Any
            // exception discards the whole object and returns {}.
            return new JSONObject().put("version", App.getAppVersion((Context) activity)).put("sdk", Build.VERSION.SDK_INT)
                    .put("maker", Build.MANUFACTURER).put("model", Build.MODEL)
                    .put("fcm", !App.getPrefs((Context) activity).getString("fcm_token", "").isEmpty())
                    .put("fcm_error", App.getPrefs((Context) activity).getString("fcm_error", ""))
                    .put("bundled", WebAssets.bundledFiles.size())
                    .put("bundled_hits", WebAssets.bundledHits)
                    .put("bundled_stale", WebAssets.missCount)
                    .put("notifications", new NotificationManagerCompat(activity).areNotificationsEnabled())
                    .put("battery_unrestricted", DiagnosticsLogger.isIgnoringBatteryOptimizations((Context) activity))
                    .put("full_screen_calls", DiagnosticsLogger.canUseFullScreenIntent((Context) activity))
                    .put("contacts", contactsPermission())
                    .put("block_screenshots", App.getPrefs((Context) activity).getBoolean("block_ss", true))
                    .put("blank_on_record", App.getPrefs((Context) activity).getBoolean("blank_rec", false))
                    .put("recording_external", MainActivity.recording)
                    .toString();
        } catch (Exception unused) {
            return "{}";
        }
    }

    @android.webkit.JavascriptInterface
    public void installApk(String url) {
        // Reuses the download path with a fixed APK filename.
        download(url, "GalriRel.apk");
    }

    @android.webkit.JavascriptInterface
    public boolean isApp() {
        // Lets page code detect the native host; the constant result carries no other information.
        return true;
    }

    @android.webkit.JavascriptInterface
    public boolean isLiveLocationSharing() {
        // Reads the service's static flag directly.
        return LiveLocationService.isSharing;
    }

    @android.webkit.JavascriptInterface
    public boolean isScreenSharing() {
        return ScreenShare.sharing;
    }

    @android.webkit.JavascriptInterface
    public void keepAlive(String json) {
        try {
            // A null or empty argument becomes {}, so state defaults to start. Only the exact
            // string stop turns syncing off, so any other value, including a misspelling, starts
            // it. Invalid JSON throws and is swallowed before anything changes.
            JSONObject obj = new JSONObject(json == null || json.isEmpty() ? "{}" : json);
            boolean start = !"stop".equals(obj.optString("state", "start"));
            try {
                // The armed flag is persisted before the watchdog and service calls, and a failure
                // here is caught so that scheduling still happens.
                App.getPrefs((Context) activity).edit().putBoolean("sync_armed", start).apply();
            } catch (Throwable ignored) {
            }
            // The watchdog is scheduled for both start and stop.
            SyncWatchdog.schedule(activity);
            if (start) {
                SyncService.startIfArmed(activity);
            } else {
                // Stopping sends an explicit stop action to the sync service.
                activity.startService(new Intent(activity, (Class<?>) SyncService.class).setAction("stop"));
            }
        } catch (Throwable ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public String liveLocationStatus() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("sharing", LiveLocationService.isSharing);
            obj.put("target", LiveLocationService.recipientId);
            // Start and end times are included only when positive and are converted to whole
            // seconds by integer division, so 90500 becomes 90. The last fix is nested under last
            // only when hasFix is set; on any failure only sharing false is returned.
            if (LiveLocationService.startTimeMillis > 0) {
                obj.put("started_at", LiveLocationService.startTimeMillis / 1000L);
            }
            if (LiveLocationService.endTimeMillis > 0) {
                obj.put("ends_at", LiveLocationService.endTimeMillis / 1000L);
            }
            if (LiveLocationService.hasFix) {
                JSONObject last = new JSONObject();
                last.put("lat", LiveLocationService.latitude).put("lng", LiveLocationService.longitude)
                        .put("accuracy", LiveLocationService.accuracy);
                obj.put("last", last);
            }
            return obj.toString();
        } catch (Throwable unused) {
            return "{\"sharing\":false}";
        }
    }

    @android.webkit.JavascriptInterface
    public String locationPermission() {
        Activity request = activity;
        // Either fine or coarse location counts as granted, but the denied check uses only the
        // fine-location rationale, with loc_asked as the asked-before flag.
        if (ContextCompat.checkSelfPermission(request, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(request, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            return "granted";
        }
        return App.getPrefs(request).getBoolean("loc_asked", false)
                && !request.shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION") ? "denied" : "prompt";
    }

    @android.webkit.JavascriptInterface
    public void mediaCancel(String id) {
        try {
            // Removing the job first takes it out of the downloads map even if later steps fail;
            // an unknown or null id finds nothing and does nothing.
            DownloadJob job = TransferManager.downloads.remove(id);
            if (job != null) {
                // The cancelled flag is set and the connection is disconnected, which also aborts
                // a read blocked on that connection.
                job.cancelled = true;
                try {
                    HttpURLConnection conn = job.conn;
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Throwable ignored) {
                }
                String url = job.url;
                // The page is notified with a cancel event carrying the bytes done and the total
                // at the moment of cancelling.
                TransferManager.sendEvent(TransferManager.progressEvent(job.bytesDone, job.totalBytes, id, url, "cancel"));
            }
        } catch (Throwable ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public boolean mediaDelete(String id) {
        try {
            // This and the TransferManager delegates that follow turn any Throwable into a neutral
            // result such as false, [] or {}, so the page cannot tell an exception from an
            // ordinary failure.
            return TransferManager.removeTransfer(activity, id);
        } catch (Throwable unused) {
            return false;
        }
    }

    @android.webkit.JavascriptInterface
    public boolean mediaDownload(String id, String type, String mime, String filename, String url, boolean removeLocal) {
        try {
            return TransferManager.enqueueDownload(activity, id, type, mime, filename, url, removeLocal);
        } catch (Throwable unused) {
            return false;
        }
    }

    @android.webkit.JavascriptInterface
    public String mediaList() {
        try {
            return TransferManager.listTransfersJson(activity);
        } catch (Throwable unused) {
            return "[]";
        }
    }

    @android.webkit.JavascriptInterface
    public boolean mediaOpen(String uri, String path, String mime) {
        try {
            return TransferManager.openTransfer(activity, uri, mime);
        } catch (Throwable unused) {
            return false;
        }
    }

    @android.webkit.JavascriptInterface
    public void mediaPause() {
        try {
            Activity context = activity;
            // Locks on MediaNotifier.class so the shown check and the state change are not
            // interleaved with other code holding that lock. When no media notification is shown,
            // pausing does nothing rather than creating one.
            synchronized (MediaNotifier.class) {
                if (!MediaNotifier.notificationShown) {
                    return;
                }
                MediaNotifier.playing = false;
                MediaNotifier.showNotification(context);
            }
        } catch (Throwable ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public String mediaPending() {
        try {
            return TransferManager.listDownloadsJson();
        } catch (Throwable unused) {
            return "[]";
        }
    }

    @android.webkit.JavascriptInterface
    public String mediaPermission() {
        // The permission is chosen by SDK level, with the image permission from API 33 on; both
        // branches share media_asked, matching the choice in requestMediaPermission.
        return permissionState(Build.VERSION.SDK_INT >= 33
                ? "android.permission.READ_MEDIA_IMAGES"
                : "android.permission.READ_EXTERNAL_STORAGE", "media_asked");
    }

    @android.webkit.JavascriptInterface
    public void mediaPlay(String caller, String mid) {
        // Short form that forwards an empty display name and content type, passing the message id
        // as the file-name argument.
        mediaPlayEx(caller, "", "", mid);
    }

    @android.webkit.JavascriptInterface
    public void mediaPlayEx(String caller, String displayName, String contentType, String fileName) {
        try {
            // All track details go to MediaNotifier, which holds the media notification state.
            MediaNotifier.updateTrack(activity, caller, displayName, contentType, fileName);
        } catch (Throwable ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public void mediaProgress(long position, long duration, boolean running) {
        try {
            // Position, duration and the running flag go straight to MediaNotifier without range
            // checks here.
            MediaNotifier.onPlaybackChanged(activity, position, duration, running);
        } catch (Throwable ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public void mediaSetOwner(String phone) {
        try {
            // A null phone is stored as an empty string, so this call never writes null.
            App.getPrefs(activity).edit().putString("media_owner", phone == null ? "" : phone).apply();
        } catch (Throwable ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public String mediaStats() {
        try {
            return TransferManager.getTransferSummary(activity);
        } catch (Throwable unused) {
            return "{}";
        }
    }

    @android.webkit.JavascriptInterface
    public void mediaStop() {
        try {
            MediaNotifier.reset(activity);
        } catch (Throwable ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public String microphonePermission() {
        return permissionState("android.permission.RECORD_AUDIO", "mic_asked");
    }

    @android.webkit.JavascriptInterface
    public int navInset() {
        MainActivity view = activity;
        // Returns the bottom inset in CSS pixels. A positive retryCount on the activity is treated
        // as physical pixels and divided by display density, so 126 at density 3.0 gives 42;
        // otherwise the value saved as nav_inset_css in the secx preferences is used, defaulting
        // to 0.
        float density = view.getResources().getDisplayMetrics().density;
        int htmlBottom = view.retryCount;
        if (htmlBottom > 0) {
            return Math.round(htmlBottom / density);
        }
        return view.getSharedPreferences("secx", Context.MODE_PRIVATE).getInt("nav_inset_css", 0);
    }

    @android.webkit.JavascriptInterface
    public String netType() {
        try {
            // On failure the page gets type none.
            return TransferManager.getNetworkInfo(activity);
        } catch (Throwable unused) {
            return "{\"type\":\"none\"}";
        }
    }

    @android.webkit.JavascriptInterface
    public boolean notificationContentHidden() {
        // True when NotificationReaders reports a reader enabled.
        return NotificationReaders.isReaderEnabled((Context) activity);
    }

    @android.webkit.JavascriptInterface
    public String notificationReaders() {
        return NotificationReaders.listNotificationPackagesJson((Context) activity);
    }

    @android.webkit.JavascriptInterface
    public boolean notificationsEnabled() {
        return new NotificationManagerCompat(activity).areNotificationsEnabled();
    }

    @android.webkit.JavascriptInterface
    public void notifyMessage(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // The JSON is parsed before the App.started check, so malformed input is dropped
            // either way; when App.started is true, nothing is posted.
            if (App.started) {
                return;
            }
            HashMap<String, String> data = new HashMap<>();
            // optString returns an empty string for missing keys, so phone is never null here. A
            // grp_ prefix marks a group: grp_42 gives chat grp_42, an empty sender and type
            // group_msg, while a plain number fills both chat and sender and sets type msg.
            String phone = obj.optString("phone");
            data.put("chat", phone);
            data.put("sender", phone.startsWith("grp_") ? "" : phone);
            data.put("name", obj.optString("name"));
            data.put("preview", obj.optString("preview"));
            data.put("avatar", obj.optString("avatar"));
            // The page's message type is kept under kind, because type carries the msg or
            // group_msg category.
            data.put("kind", obj.optString("type"));
            data.put("type", phone.startsWith("grp_") ? "group_msg" : "msg");
            data.put("mid", obj.optString("mid"));
            // The map is handed to the executor, so the bridge thread does not wait for the
            // notification work.
            NetUtil.executor.execute(new app.dispatch.TaskRunnable(this, 23, data));
        } catch (Exception ignored) {
        }
    }

    /**
     * Settings screens and similar actions are posted to the UI thread as numbered ActionRunnable
     * actions.
     */
    @android.webkit.JavascriptInterface
    public void openAutostartSettings() {
        activity.runOnUiThread(new ActionRunnable(this, 9));
    }

    @android.webkit.JavascriptInterface
    public void openBatterySettings() {
        activity.runOnUiThread(new ActionRunnable(this, 7));
    }

    @android.webkit.JavascriptInterface
    public void openDefaultAssistant() {
        activity.runOnUiThread(new ActionRunnable(this, 6));
    }

    @android.webkit.JavascriptInterface
    public void openExternal(String url) {
        // The argument here is a URL rather than a callback name, so the identifier pattern is not
        // applied.
        activity.runOnUiThread(new BridgeActionTask(this, url, 3));
    }

    @android.webkit.JavascriptInterface
    public void openFullScreenSettings() {
        activity.runOnUiThread(new ActionRunnable(this, 5));
    }

    @android.webkit.JavascriptInterface
    public void openNotificationAccessSettings() {
        activity.runOnUiThread(new ActionRunnable(this, 2));
    }

    @android.webkit.JavascriptInterface
    public void pageReady() {
        // pageReady and ready post differently numbered WebActionRunnable actions; they are not
        // aliases.
        activity.runOnUiThread(new WebActionRunnable(activity, 4));
    }

    @android.webkit.JavascriptInterface
    public String platform() {
        return "android";
    }

    @android.webkit.JavascriptInterface
    public void ready() {
        activity.runOnUiThread(new WebActionRunnable(activity, 1));
    }

    @android.webkit.JavascriptInterface
    public String recordingState() {
        try {
            // Recording state comes from static fields on MainActivity; since is passed through
            // unconverted.
            return new JSONObject()
                    .put("active", MainActivity.recording)
                    .put("since", MainActivity.recordingSince)
                    .toString();
        } catch (Exception unused) {
            return "{}";
        }
    }

    @android.webkit.JavascriptInterface
    public void requestCameraPermission(String token) {
        // Permission requests go through JsPromptRunnable with the permission, its asked-before
        // key and the callback token; the key is the same one permissionState reads for that
        // permission.
        activity.runOnUiThread(new permissions.JsPromptRunnable(this, "android.permission.CAMERA", "cam_asked", token, 2));
    }

    @android.webkit.JavascriptInterface
    public void requestContacts(String token) {
        // Alias of getContacts, so the same token validation applies.
        getContacts(token);
    }

    @android.webkit.JavascriptInterface
    public void requestLocationPermission(String token) {
        // Location requests use BridgeActionTask rather than JsPromptRunnable.
        activity.runOnUiThread(new BridgeActionTask(this, token, 6));
    }

    @android.webkit.JavascriptInterface
    public void requestMediaPermission(String token) {
        activity.runOnUiThread(new permissions.JsPromptRunnable(this, Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_IMAGES" : "android.permission.READ_EXTERNAL_STORAGE", "media_asked", token, 2));
    }

    @android.webkit.JavascriptInterface
    public void requestMicrophonePermission(String token) {
        activity.runOnUiThread(new permissions.JsPromptRunnable(this, "android.permission.RECORD_AUDIO", "mic_asked", token, 2));
    }

    @android.webkit.JavascriptInterface
    public void requestNotificationPermission() {
        requestNotifications();
    }

    @android.webkit.JavascriptInterface
    public void requestNotifications() {
        // All notification-permission entry points end here, posting one WebActionRunnable action
        // to the UI thread.
        activity.runOnUiThread(new WebActionRunnable(activity, 3));
    }

    @android.webkit.JavascriptInterface
    public void restoreNotify(String token) {
        MediaNotifier.onJobStatus(activity, token, true);
    }

    @android.webkit.JavascriptInterface
    public boolean saveShell(String type, String token) {
        try {
            // Any exception while saving the shell HTML reports false.
            return WebShellUtils.saveShellHtml(activity, type, token);
        } catch (Throwable unused) {
            return false;
        }
    }

    @android.webkit.JavascriptInterface
    public boolean screenShareSupported() {
        return true;
    }

    @android.webkit.JavascriptInterface
    public void scrubNotification(String id, String tag) {
        try {
            // Both id and tag must be non-empty; the scrubbing then runs on the executor.
            if (id != null && !id.isEmpty() && tag != null && !tag.isEmpty()) {
                NetUtil.executor.execute(new WebActionTask(this, id, tag, 0));
            }
        } catch (Exception ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public void setAllowSelection(boolean allow) {
        // Written directly from the bridge thread, without a UI-thread hop.
        activity.editHandled = allow;
    }

    @android.webkit.JavascriptInterface
    public boolean setAppIcon(String theme) {
        try {
            // Returns the result of ReplyQueue.setAppIcon; any exception reports false.
            return ReplyQueue.setAppIcon((Context) activity, theme);
        } catch (Throwable unused) {
            return false;
        }
    }

    @android.webkit.JavascriptInterface
    public void setBarColors(String json, String systemBars) {
        // The two-argument form uses WebActionTask, while the form with a root color uses
        // ArtworkLoader; both run on the UI thread.
        activity.runOnUiThread(new WebActionTask(this, json, systemBars, 2));
    }

    @android.webkit.JavascriptInterface
    public void setBarColors(String json, String systemBars, int rootColor) {
        activity.runOnUiThread(new loaders.ArtworkLoader(this, json, systemBars, rootColor, 1));
    }

    @android.webkit.JavascriptInterface
    public void setCaptureAlertBridgeReady(boolean ready) {
    }

    @android.webkit.JavascriptInterface
    public void setChatEdge(boolean enabled) {
        // Both window flags use UiStateTask on the UI thread, told apart by its last argument.
        activity.runOnUiThread(new UiStateTask(this, enabled, 1));
    }

    @android.webkit.JavascriptInterface
    public void setNotifPrivacy(boolean readers, boolean lock) {
        // Both privacy flags go through one editor and one apply, so they are saved together.
        App.getPrefs(activity).edit().putBoolean("np_readers", readers).putBoolean("np_lock", lock).apply();
    }

    @android.webkit.JavascriptInterface
    public boolean setReminder(String json) {
        try {
            // ReminderStore parses and schedules the reminder JSON; any exception reports false.
            return ReminderStore.schedule(activity, json);
        } catch (Throwable unused) {
            return false;
        }
    }

    @android.webkit.JavascriptInterface
    public void setSecureScreen(boolean secure) {
        activity.runOnUiThread(new UiStateTask(this, secure, 0));
    }

    @android.webkit.JavascriptInterface
    public void setSpeakerOn(boolean on) {
        // Both speaker setters are aliases of routeAudio.
        routeAudio(on);
    }

    @android.webkit.JavascriptInterface
    public void setSpeakerphone(boolean enabled) {
        routeAudio(enabled);
    }

    @android.webkit.JavascriptInterface
    public void setTheme(String systemBars, String navBar) {
        activity.runOnUiThread(new WebActionTask(this, systemBars, navBar, 4));
    }

    @android.webkit.JavascriptInterface
    public void shareDone() {
        try {
            // The pending share is removed first, and a failure there does not stop the UI step.
            App.getPrefs(activity).edit().remove("pending_share_json").apply();
        } catch (Throwable ignored) {
        }
        activity.runOnUiThread(new WebActionRunnable(activity, 2));
    }

    @android.webkit.JavascriptInterface
    public void showIncomingCall(String json) {
        try {
            // Skipped entirely when App.started is true. The phone rings only for a non-empty
            // call_id that differs from CallService.currentCallId, so reporting the same call
            // again does not restart the ring; video is encoded as 1 for type video and as 0 for
            // anything else.
            if (App.started) {
                return;
            }
            JSONObject obj = new JSONObject(json);
            HashMap<String, String> data = new HashMap<>();
            data.put("call_id", obj.optString("call_id"));
            data.put("sender", obj.optString("from"));
            data.put("name", obj.optString("name"));
            data.put("avatar", obj.optString("picture"));
            data.put("video", "video".equals(obj.optString("type")) ? "1" : "0");
            if (!data.get("call_id").isEmpty() && !data.get("call_id").equals(CallService.currentCallId)) {
                CallService.startRing(activity, data);
            }
        } catch (Exception ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public void startLiveLocation(double duration, String recipientId) {
        // The duration is rounded and clamped at zero, so 14.6 becomes 15 and -3.2 becomes 0; a
        // null recipient becomes an empty string before the UI-thread task runs.
        long closeHour = Math.max(0L, Math.round(duration));
        String openTime = recipientId == null ? "" : recipientId;
        activity.runOnUiThread(new LiveLocationRunnable(this, closeHour, openTime));
    }

    @android.webkit.JavascriptInterface
    public void startScreenShare(String token) {
        activity.runOnUiThread(new BridgeActionTask(this, token, 2));
    }

    @android.webkit.JavascriptInterface
    public void startVoiceTyping(String data, String token) {
        if (!isValidIdentifier(token)) {
            return;
        }
        // A missing language tag, or one over 35 characters, falls back to en-US; shorter values
        // pass through unchecked. startVoiceTypingLive applies the same rules but posts a
        // differently numbered WebActionTask action.
        if (data == null || data.length() > 35) {
            data = "en-US";
        }
        activity.runOnUiThread(new WebActionTask(this, token, data, 3));
    }

    @android.webkit.JavascriptInterface
    public void startVoiceTypingLive(String data, String token) {
        if (!isValidIdentifier(token)) {
            return;
        }
        if (data == null || data.length() > 35) {
            data = "en-US";
        }
        activity.runOnUiThread(new WebActionTask(this, token, data, 1));
    }

    @android.webkit.JavascriptInterface
    public void stopLiveLocation() {
        Context context = activity;
        // A stop intent is sent only while the service reports sharing; failures are logged as
        // warnings.
        if (LiveLocationService.isSharing) {
            try {
                context.startService(new Intent(context, (Class<?>) LiveLocationService.class).setAction("stop"));
            } catch (Throwable e) {
                Log.w("SecXApp", "live loc stop", e);
            }
        }
    }

    @android.webkit.JavascriptInterface
    public void stopScreenShare() {
        Context context = activity;
        // Stop is sent when either the sharing flag is set or a service instance still exists,
        // which also covers an instance left after the flag was cleared.
        if (ScreenShare.sharing || ScreenShare.instance != null) {
            context.startService(new Intent(context, (Class<?>) ScreenShare.class).setAction("stop"));
        }
    }

    @android.webkit.JavascriptInterface
    public void stopVoiceTyping() {
        activity.runOnUiThread(new ActionRunnable(this, 0));
    }

    @android.webkit.JavascriptInterface
    public void tonesChanged() {
        // Tone changes are handled on the executor.
        NetUtil.executor.execute(new ActionRunnable(this, 8));
    }

    @android.webkit.JavascriptInterface
    public int transferApi() {
        return 1;
    }

    @android.webkit.JavascriptInterface
    public String transferState(String id) {
        try {
            // Status for one upload ticket; on failure the page gets st none.
            return TransferManager.getUploadStatus(activity, id);
        } catch (Throwable unused) {
            return "{\"st\":\"none\"}";
        }
    }

    @android.webkit.JavascriptInterface
    public void upAck(String ticketId) {
        try {
            TransferManager.discardUpload(activity, ticketId);
        } catch (Throwable ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public void upCancel(String ticketId) {
        try {
            TransferManager.cancelUpload(activity, ticketId);
        } catch (Throwable ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public String upResults() {
        try {
            return TransferManager.getUploadResults(activity);
        } catch (Throwable unused) {
            return "{}";
        }
    }

    @android.webkit.JavascriptInterface
    public boolean upStageBegin(String ticketId, String metadata) {
        try {
            // Staged uploads run as begin, then chunks, then commit on one ticket id, with chunks
            // passed as base64 strings, while upCancel, upAck and upResults manage tickets
            // afterwards. Each step returns false on any exception, so a false result can mean an
            // exception as well as a refusal.
            return TransferManager.startUpload(activity, ticketId, metadata);
        } catch (Throwable unused) {
            return false;
        }
    }

    @android.webkit.JavascriptInterface
    public boolean upStageChunk(String ticketId, String base64) {
        try {
            return TransferManager.appendUploadChunk(activity, ticketId, base64);
        } catch (Throwable unused) {
            return false;
        }
    }

    @android.webkit.JavascriptInterface
    public boolean upStageCommit(String ticketId) {
        try {
            return TransferManager.commitUpload(activity, ticketId);
        } catch (Throwable unused) {
            return false;
        }
    }

    @android.webkit.JavascriptInterface
    public void uploadEnd(String token, boolean success) {
        try {
            Context context = activity;
            if (token != null) {
                // Both per-token entries are removed, so a later upload with the same token starts
                // without an old id or title.
                Integer notificationId = (Integer) UploadNotifier.uploadIds.remove(token);
                UploadNotifier.titles.remove(token);
                // The fallback keeps the low 10 bits of the hash, so ids span 31000 to 32023; a
                // token whose hashCode is 5000 gives 5000 & 1023 = 904 and id 31904.
                Context applicationContext = context.getApplicationContext();
                // Without a stored id, fall back to the id derived from the token.
                new NotificationManagerCompat(applicationContext)
                        .cancel(null, notificationId != null ? notificationId.intValue() : (token.hashCode() & 0x3ff) + 31000);
            }
        } catch (Throwable ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public void uploadProgress(String token, int percent) {
        try {
            if (token != null && !token.isEmpty()) {
                // Any negative percent becomes -1, the same value uploadStart sends, and values
                // above 100 are capped, so 150 shows as 100.
                UploadNotifier.showUploadProgress(activity, token, percent < 0 ? -1 : Math.min(100, percent));
            }
        } catch (Throwable ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public void uploadStart(String token, String filename) {
        try {
            if (token != null && !token.isEmpty()) {
                if (filename != null && !filename.trim().isEmpty()) {
                    // A trimmed filename is stored as the title before the first progress update
                    // is shown; blank names are not stored.
                    UploadNotifier.titles.put(token, filename.trim());
                }
                UploadNotifier.showUploadProgress(activity, token, -1);
            }
        } catch (Throwable ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public String version() {
        // Same version string that info reports.
        return App.getAppVersion((Context) activity);
    }
}
