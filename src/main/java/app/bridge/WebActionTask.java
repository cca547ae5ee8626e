/*
 * Holds a request from JsBridge with two string arguments and, when run, performs the step chosen
 * by action. The steps are removing one message from a chat's stored notification history,
 * starting speech input in two modes after microphone permission, applying theme colors, and
 * saving the web theme. Any other number queues a file download through DownloadManager. Outcomes
 * show up as updated or cancelled notifications, theme changes, a queued download or a failure
 * toast, or through SpeechCallback.
 */
package app.bridge;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import androidx.core.app.NotificationManagerCompat;

import com.galrirel.app.App;
import com.galrirel.app.MainActivity;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs one of several web-app/UI requests, chosen by the action number. */
public final class WebActionTask implements Runnable {
    public final int action;
    public final JsBridge host;
    public final String argument;
    public final String secondArgument;

    public WebActionTask(JsBridge host, String argument, String secondArgument, int action) {
        this.host = host;
        this.action = action;
        this.argument = argument;
        this.secondArgument = secondArgument;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                JsBridge h = this.host;
                h.getClass();
                String chat = this.argument;
                String mid = this.secondArgument;
                // Both the chat key and the message id are required, otherwise nothing changes.
                if (chat == null || chat.isEmpty() || mid == null || mid.isEmpty()) return;
                MainActivity a = h.activity;
                // The chat's history is copied into keep, skipping null entries and every entry
                // whose mid matches, so duplicates with that id are all removed.
                JSONArray hist = NotifyHelper.updateHistory(a, chat, null);
                JSONArray keep = new JSONArray();
                boolean dirty = false;
                for (int i = 0; i < hist.length(); i++) {
                    JSONObject m = hist.optJSONObject(i);
                    if (m == null) continue;
                    if (mid.equals(m.optString("mid"))) { dirty = true; continue; }
                    keep.put(m);
                }
                // If no entry matched, neither preferences nor notifications are touched.
                if (!dirty) return;
                try {
                    // The filtered list overwrites the "h_" + chat preference. A failed write is
                    // ignored and the notification is still updated.
                    App.getPrefs(a).edit().putString("h_" + chat, keep.toString()).apply();
                } catch (Exception ignored) {
                }
                // An emptied history cancels the notification tagged with chat and
                // NotifyHelper.notificationId(chat). Otherwise the notification is rebuilt from
                // the last remaining entry.
                if (keep.length() == 0) {
                    new NotificationManagerCompat(a).cancel(chat, NotifyHelper.notificationId(chat));
                } else {
                    JSONObject last = keep.optJSONObject(keep.length() - 1);
                    HashMap opts = new HashMap();
                    opts.put("chat", chat);
                    opts.put("sender", last.optString("s"));
                    opts.put("name", last.optString("n"));
                    opts.put("preview", last.optString("t"));
                    opts.put("kind", "text");
                    // Chat keys starting with grp_ map to group_msg, e.g. grp_7; every other key
                    // maps to msg. _quiet is set to 1 on this rebuilt notification.
                    opts.put("type", chat.startsWith("grp_") ? "group_msg" : "msg");
                    opts.put("_quiet", "1");
                    opts.put("mid", last.optString("mid"));
                    NotifyHelper.showMessageNotification(a, opts);
                }
                return;
            }
            case 1: {
                MainActivity a = this.host.activity;
                if (!a.isTrustedPage()) return;
                String cb = this.argument;
                String opts = this.secondArgument;
                // Cases 1 and 3 differ only in the mode passed to SpeechCallback, 0 here and 1
                // there. Both need a trusted page and go through requestPermission with the
                // mic_asked key.
                SpeechCallback run = new SpeechCallback(this.host, cb, opts, 0);
                a.requestPermission("android.permission.RECORD_AUDIO", "mic_asked", run);
                return;
            }
            case 2: {
                String raw = this.argument;
                this.host.activity.applyThemeColors(raw, false, this.secondArgument);
                return;
            }
            case 3: {
                MainActivity a = this.host.activity;
                if (!a.isTrustedPage()) return;
                String cb = this.argument;
                String opts = this.secondArgument;
                SpeechCallback run = new SpeechCallback(this.host, cb, opts, 1);
                a.requestPermission("android.permission.RECORD_AUDIO", "mic_asked", run);
                return;
            }
            case 4: {
                // Save the web theme; only apply the color when the theme is not overridden.
                MainActivity a = this.host.activity;
                a.getClass();
                // A null theme is saved as an empty string.
                a.getSharedPreferences("secx", Context.MODE_PRIVATE).edit().putString("web_theme", this.argument != null ? this.argument : "").apply();
                if (!a.themeOverridden) {
                    // When themeOverridden is false, an absent or unparsable color restores the
                    // default theme, and a parsed one colors both system bars.
                    Integer bg = MainActivity.parseHexColor(this.secondArgument);
                    if (bg == null) a.applyDefaultTheme(); else a.applySystemBars(bg, bg);
                }
                return;
            }
            default: {
                MainActivity a = this.host.activity;
                a.getClass();
                String url = this.argument;
                // Null, blob: and data: URLs are dropped silently and never reach DownloadManager.
                if (url == null || url.startsWith("blob:") || url.startsWith("data:")) return;
                try {
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                    String gName = this.secondArgument;
                    String gCd = null;
                    if (gName != null && !gName.trim().isEmpty()) {
                        // The suggested name becomes a Content-Disposition value with quotes and
                        // backslashes removed and slashes turned into underscores, e.g. a/b"c.pdf
                        // gives attachment; filename="a_bc.pdf".
                        gCd = "attachment; filename=\"" + gName.replace("\"", "").replace("\\", "").replace("/", "_") + "\"";
                    }
                    String gMime = null;
                    String gExt = this.secondArgument;
                    if (gExt == null || !gExt.contains(".")) gExt = url;
                    int gDot = gExt.lastIndexOf('.');
                    if (gDot >= 0 && gDot > gExt.lastIndexOf('/')) {
                        gExt = gExt.substring(gDot + 1).toLowerCase(Locale.ROOT);
                    } else {
                        gExt = "";
                    }
                    // An empty or unknown extension yields a null MIME type, which is then left
                    // off the request.
                    gMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(gExt);
                    String fn = URLUtil.guessFileName(url, gCd, gMime);
                    // The page's WebView cookies and user agent are copied, so the download is
                    // requested with the same session headers as the page.
                    String ck = CookieManager.getInstance().getCookie(url);
                    if (ck != null) req.addRequestHeader("Cookie", ck);
                    req.addRequestHeader("User-Agent", a.webView.getSettings().getUserAgentString());
                    if (gMime != null) req.setMimeType(gMime);
                    req.setTitle(fn);
                    // 1 is DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, so the
                    // notification stays up after completion.
                    req.setNotificationVisibility(1);
                    // The file goes into a subfolder of the public Downloads directory, named
                    // after the guessed file name.
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "GalriRel/" + fn);
                    ((DownloadManager) a.getSystemService("download")).enqueue(req);
                } catch (Throwable t) {
                    // Any failure, including a malformed URL or a missing download service, ends
                    // in a toast.
                    a.showToast("Download failed");
                }
            }
        }
    }
}
