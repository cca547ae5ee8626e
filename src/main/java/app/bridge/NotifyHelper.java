/*
 * Turns push payloads and job states into Android notifications, and keeps the per-chat state
 * those notifications are rebuilt from. showMessageNotification stores the raw payload and appends
 * the message to a preference-backed history. It then posts either a content-free notice, when
 * NotificationReaders reports a reader enabled, or a MessagingStyle notification built from the
 * whole history, with avatars and, for image kinds, a downloaded picture. Send-status changes go
 * through updateSendStatus, which patches the history and, through repostLastMessage, replays the
 * stored payload with the "_quiet" marker so the rebuild is silent and adds nothing. Chat
 * notifications and their PendingIntents all derive from notificationId(key). Message and
 * missed-call notifications clear their own sound and vibration and leave alerting to playAlert.
 */
package app.bridge;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.LruCache;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.IconCompat;

import com.galrirel.app.ActionReceiver;
import com.galrirel.app.App;
import com.galrirel.app.MainActivity;
import com.galrirel.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Builds and posts the app's notifications: chat messages as MessagingStyle
// notifications with sender avatars, missed calls, send status, backup and
// restore progress, uploads and the background service notice.
//
// Message notifications are tagged by chat id, so successive messages from the
// same chat update one notification instead of stacking new ones. A bounded
// per-chat history ("h_" + chat) and the last payload ("ld_" + chat) are kept
// in preferences.
//
// Payload keys (string map): chat, sender, name, gname, type, kind / mtype,
// preview, fname, mid, avatar, media.
public abstract class NotifyHelper {

    /**
     * Channel ids handed to NotificationCompat.Builder. On Android 8 and later a notification
     * posted to a channel that does not exist is not shown, so these strings must match the
     * channels the app registers.
     */
    private static final String CH_SVC = "svc_v2";
    private static final String CH_MSG = "msg_v3";
    private static final String CH_MISSED = "missed_v1";
    private static final String CH_UPLOAD = "upload_v1";
    private static final String CH_BACKUP = "backup_v1";
    /**
     * The backup notification is posted with tag "secx_backup" and the restore notification with a
     * null tag, so each (tag, id) pair names its own slot. Both ids also serve as PendingIntent
     * request codes, and the restore "Open" action uses BACKUP_RESTORE_ID + 1.
     */
    private static final int BACKUP_ID = 8201;
    private static final int BACKUP_RESTORE_ID = 8202;
    /**
     * Cap on stored transcript entries. Both updateHistory and appendHistory drop the oldest
     * entries until no more than seven remain.
     */
    private static final int MAX_HISTORY = 7;
    /**
     * Preference key prefixes: "h_" + chat holds the JSON history array, and "ld_" + chat holds
     * the last incoming payload that repostLastMessage replays.
     */
    private static final String PREF_HIST_PREFIX = "h_";
    private static final String PREF_LAST_PAYLOAD_PREFIX = "ld_";
    // Small notification icon resource id.
    private static final int SMALL_ICON = R.drawable.ic_stat_secx;
    public static final Pattern URL_PATTERN =
            Pattern.compile("https?://\\S+", Pattern.CASE_INSENSITIVE);

    /**
     * Offered as fixed choices on the Reply action's RemoteInput, next to free-form text.
     */
    public static final String[] QUICK_REPLIES = {"Ok", "Done", "Call You"};

    /**
     * Opaque ARGB circle colours for letter avatars. makeLetterAvatar indexes this with the name's
     * hash modulo eight, so the same name always gets the same colour.
     */
    public static final int[] AVATAR_COLORS = {
            0xFF00A884, 0xFF1E90FF, 0xFF7E57C2, 0xFFEF6C00,
            0xFFD81B60, 0xFF00897B, 0xFF5C6BC0, 0xFF8D6E63
    };

    // Notification avatar cache: repeated incoming messages reuse the
    // decoded circular bitmap.
    public static final LruCache<String, Bitmap> AVATAR_CACHE =
            new LruCache<String, Bitmap>(48);

    /**
     * Missing keys and null values both come back as "", so callers can test isEmpty() without
     * null checks. The cast means every value read this way must be a String; any other type
     * throws ClassCastException.
     */
    public static String getString(String key, Map<?, ?> data) {
        String value = (String) data.get(key);
        return value == null ? "" : value;
    }

    public static String normalizeUrl(String value) {
        if (value == null) return "";
        String clean = value.trim();
        if (clean.isEmpty()) return "";
        if (clean.startsWith("http://") || clean.startsWith("https://")) return clean;
        if (clean.startsWith("//")) return "https:" + clean;
        return NetUtil.url("/") + clean.replaceFirst("^/+", "");
    }

    /**
     * Builds a broadcast to ActionReceiver that carries the chat key in the "chat" extra. Extras
     * do not take part in PendingIntent matching, so the caller's request code is what keeps one
     * chat's action apart from another's. FLAG_UPDATE_CURRENT refreshes the extras of a matching
     * PendingIntent that already exists.
     */
    public static PendingIntent buildActionIntent(Context ctx, String action, String key, int requestCode, boolean mutable) {
        Intent intent = new Intent(ctx, ActionReceiver.class)
                .setAction(action)
                .putExtra("chat", key);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // The reply action must be mutable because the system writes the typed RemoteInput text
        // into the intent. FLAG_MUTABLE exists only from API 31; on older versions a PendingIntent
        // without FLAG_IMMUTABLE is already mutable, so 0 is added there.
        if (mutable) {
            flags |= Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        } else {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(ctx, requestCode, intent, flags);
    }

    public static void playAlert(Context ctx, Map<?, ?> data, boolean group, boolean silent) {
        // Nothing plays while App.started is set, whatever the payload says.
        if (App.started) return;
        String toneKind = getString("tone_kind", data);
        // An explicit "tone_kind" in the payload wins. Otherwise the tone profile is "group" or
        // "message".
        if (toneKind.isEmpty()) toneKind = group ? "group" : "message";
        // "snd" = "0" mutes the tone without consulting the stored tone settings. Vibration still
        // happens unless "vib" is also "0".
        if ("0".equals(getString("snd", data))) {
            ToneSettings s = new ToneSettings();
            s.silent = true;
            s.vibrate = !"0".equals(getString("vib", data));
            ToneUtils.startPlaying(ctx, s);
            return;
        }
        ToneUtils.startPlaying(ctx, ToneUtils.loadToneSettings(ctx, data, toneKind, silent));
    }

    // ------- Building blocks -------

    // Stable per-chat notification id.
    public static int notificationId(String key) {
        // Masking to 30 bits makes the hash non-negative, and the modulo plus 1000 keeps the id
        // between 1000 and 1,000,999. For example, key "a" has hashCode 97 and gets id 1097.
        // Callers multiply the id by four for request codes, and the largest, 4,003,999, still
        // fits in an int. Different keys can land on the same id, and then they share one slot
        // only when their tags are also equal.
        return (key.hashCode() & 0x3FFFFFFF) % 1_000_000 + 1000;
    }

    /**
     * Returns a 192 px circular bitmap. Only downloaded avatars are cached, keyed by the
     * normalized URL. A failed download or decode is retried on the next call, and letter avatars
     * are rebuilt every time.
     */
    public static Bitmap loadAvatar(Context ctx, String url, String fallbackName) {
        String normalized = normalizeUrl(url);
        if (!normalized.isEmpty()) {
            Bitmap cached = AVATAR_CACHE.get(normalized);
            if (cached != null) return cached;
        }
        if (!normalized.isEmpty()) {
            // The downloaded bytes are decoded to at least 192 px on each side before the circle
            // is cut.
            byte[] data = NetUtil.downloadBytes(ctx, normalized, 3_000_000);
            if (data != null) {
                Bitmap src = decodeScaledBitmap(192, data);
                if (src != null) {
                    Bitmap out = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(out);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // Drawing an opaque oval first and then switching to SRC_IN keeps the source
                    // pixels only where the oval was painted, which masks the avatar to a circle
                    // with anti-aliased edges.
                    c.drawOval(new RectF(0, 0, 192, 192), paint);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    // Centre-crops to the largest square. For a 300x200 source, s = 200, dx = 50
                    // and dy = 0, so the region (50,0)-(250,200) is scaled into the 192x192
                    // circle.
                    int s = Math.min(src.getWidth(), src.getHeight());
                    int dx = (src.getWidth() - s) / 2;
                    int dy = (src.getHeight() - s) / 2;
                    c.drawBitmap(src, new Rect(dx, dy, dx + s, dy + s), new RectF(0, 0, 192, 192), paint);
                    AVATAR_CACHE.put(normalized, out);
                    return out;
                }
            }
        }
        // Initials fallback
        return makeLetterAvatar(fallbackName, 192);
    }

    // Decodes with the largest power-of-two sample size that keeps both sides
    // at least minSize pixels.
    public static Bitmap decodeScaledBitmap(int minSize, byte[] data) {
        // An empty array or a non-positive minSize returns null without decoding.
        if (data.length == 0 || minSize <= 0) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This pass only fills outWidth and outHeight, so the image dimensions are known
            // without allocating pixels.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            int width = bounds.outWidth;
            int height = bounds.outHeight;
            // If the format yields no dimensions, a plain full decode is attempted instead of
            // giving up.
            if (width <= 0 || height <= 0) return BitmapFactory.decodeByteArray(data, 0, data.length);
            int sample = 1;
            while (width / (sample * 2) >= minSize && height / (sample * 2) >= minSize) sample *= 2;
            if (sample == 1) return BitmapFactory.decodeByteArray(data, 0, data.length);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            // If the subsampled decode returns null, a full-resolution decode is tried as a last
            // attempt.
            return decoded == null ? BitmapFactory.decodeByteArray(data, 0, data.length) : decoded;
        } catch (Throwable e) {
            return null;
        }
    }

    public static Bitmap makeLetterAvatar(String name, int sizePx) {
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        String clean = name == null ? "" : name.trim();
        // Masking the sign bit keeps the modulo non-negative, so the index is always in 0..7. A
        // null or blank name hashes "" and always gets the first colour.
        int hash = clean.hashCode() & 0x7FFFFFFF;
        bg.setColor(AVATAR_COLORS[hash % AVATAR_COLORS.length]);
        c.drawOval(new RectF(0, 0, sizePx, sizePx), bg);

        String letter;
        if (clean.isEmpty()) letter = "#";
        else letter = clean.substring(0, Character.charCount(clean.codePointAt(0))).toUpperCase();
        if (!Character.isLetterOrDigit(clean.isEmpty() ? '#' : clean.charAt(0))) {
            letter = clean.isEmpty() ? "#" : letter;
        }
        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(0xFFFFFFFF);
        // The glyph height is 46 % of the size, for example 88.32 px in a 192 px avatar.
        tp.setTextSize(sizePx * 0.46f);
        tp.setFakeBoldText(true);
        tp.setTextAlign(Paint.Align.CENTER);
        Rect b = new Rect();
        tp.getTextBounds(letter, 0, letter.length(), b);
        // drawText places the baseline at y. Putting it half the glyph's bounds height below the
        // centre makes the letter sit roughly in the vertical middle.
        c.drawText(letter, sizePx / 2f, sizePx / 2f + b.height() / 2f, tp);
        return bmp;
    }

    /**
     * Serves as the lock-screen public version of message and missed-call notifications. It shows
     * the fixed app name as title and the given text as body, and it dismisses itself when tapped.
     * Its ch argument is passed as a literal channel id by the callers.
     */
    public static Notification buildSimpleNotification(Context ctx, String ch,
                                                       String title, PendingIntent pi) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, ch);
        b.mNotification.icon = SMALL_ICON;
        b.mColor = 0xFF01A0FE;
        b.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength("Nimbus");
        b.mContentText = NotificationCompat.Builder.limitCharSequenceLength(title);
        b.mContentIntent = pi;
        b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        return b.build();
    }

    public static PendingIntent mainPendingIntent(Context ctx, int requestCode) {
        // SINGLE_TOP delivers to an existing MainActivity at the top of the task instead of
        // stacking a new one. The intent carries no extras, so immutability costs nothing here.
        return PendingIntent.getActivity(ctx, requestCode,
                new Intent(ctx, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * An ongoing, low-priority progress notice with no sound or vibration. FLAG_ONLY_ALERT_ONCE
     * keeps repeated posts of the same notification from alerting again.
     */
    public static Notification buildUploadNotification(Context ctx, String label) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_UPLOAD);
        b.mNotification.icon = SMALL_ICON;
        b.mColor = 0xFF01A0FE;
        b.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength("Nimbus");
        b.mContentText = NotificationCompat.Builder.limitCharSequenceLength(label);
        b.mPriority = Notification.PRIORITY_LOW;
        b.setDefaults(0);
        b.setSound(null);
        b.mNotification.vibrate = null;
        b.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        b.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        b.mCategory = "progress";
        b.mContentIntent = mainPendingIntent(ctx, 8204);
        return b.build();
    }

    public static void postBackupNotification(MainActivity ctx, boolean restore, JobStatus st) {
        // A SecurityException from posting is swallowed, so a denied notification permission never
        // reaches the backup job.
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Notification notification = buildBackupNotification(ctx, restore, st);
            // This tag/id choice must stay identical to the one in cancelBackupNotification, or
            // the cancel misses the posted notification.
            String tag = restore ? null : "secx_backup";
            int id = restore ? BACKUP_RESTORE_ID : BACKUP_ID;
            nm.notify(tag, id, notification);
        } catch (SecurityException ignored) {
        }
    }

    public static void cancelBackupNotification(MainActivity ctx, boolean restore) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            String tag = restore ? null : "secx_backup";
            int id = restore ? BACKUP_RESTORE_ID : BACKUP_ID;
            nm.cancel(tag, id);
        } catch (Exception ignored) {
        }
    }

    /**
     * Chooses title and body from whether it is a restore, the job status and whether a
     * notification reader is enabled, then builds one low-priority BigText notification. Active
     * jobs get an ongoing progress bar; finished ones become dismissible.
     */
    public static Notification buildBackupNotification(Context ctx, boolean restore, JobStatus st) {
        String title;
        String body;
        boolean reader = NotificationReaders.isReaderEnabled(ctx);
        // With a reader enabled, only generic wording is shown and message, path and label stay
        // out of the notification.
        if (reader) {
            title = "Nimbus";
            body = restore ? "Restore in progress" : "Backup update";
            if (restore) {
                if ("complete".equals(st.status)) body = "Import completed";
                else if ("failed".equals(st.status)) body = "Restore didn't finish";
            }
        } else if (restore) {
            title = "Restoring your chats";
            // attempts is shown as a percentage here, so 37 reads "37%". A negative value falls
            // back to the plain "Restoring…" text unless a message is present.
            body = !st.message.isEmpty() ? st.message : (st.attempts >= 0 ? st.attempts + "%" : "Restoring…");
            if ("complete".equals(st.status)) {
                title = "Import completed";
                body = st.path.isEmpty() ? "Restore complete" : st.path;
            } else if ("failed".equals(st.status)) {
                title = "Restore didn't finish";
                body = st.label.isEmpty() ? "Tap to open Nimbus" : st.label;
            }
        } else {
            title = "Nimbus backup";
            body = st.label.isEmpty() ? "Backup started" : st.label;
            if ("complete".equals(st.status)) {
                title = "Backup complete";
                // A non-positive timestamp skips the size and shows the label instead, which may
                // be empty.
                if (st.timestamp > 0) {
                    // timestamp is read here as a size in bytes. For example, 1536000 gives 1500
                    // KB, which is under 1024 MB, so about 1.46 MB is formatted by
                    // MediaNotifier.formatOneDecimal.
                    long size = st.timestamp;
                    String sizeText;
                    // Example: 512 gives "512 B". 2,097,152 gives 2048 KB, which is not below
                    // 1024, so it becomes 2.0 MB and is shown as formatOneDecimal(2.0) followed by
                    // " MB".
                    if (size < 1024) {
                        sizeText = size + " B";
                    } else {
                        double kb = size / 1024.0;
                        if (kb < 1024.0) {
                            sizeText = MediaNotifier.formatOneDecimal(kb) + " KB";
                        } else {
                            double mb = kb / 1024.0;
                            if (mb < 1024.0) sizeText = MediaNotifier.formatOneDecimal(mb) + " MB";
                            else sizeText = MediaNotifier.formatOneDecimal(mb / 1024.0) + " GB";
                        }
                    }
                    body = "· " + sizeText;
                } else {
                    body = st.label;
                }
            } else if ("failed".equals(st.status)) {
                title = "Backup failed";
                body = st.label.isEmpty() ? "Will retry automatically" : st.label;
            } else if ("quota".equals(st.status)) {
                title = "Backup skipped";
                body = st.label.isEmpty() ? "Storage full" : st.label;
            } else if (!"started".equals(st.status)) {
                title = "Nimbus backup";
                body = st.label.isEmpty() ? (st.attempts >= 0 ? "Backing up… " + st.attempts + "%" : "Backing up…") : st.label;
            }
        }

        boolean showProgress = st.isActive();
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_BACKUP);
        b.mNotification.icon = SMALL_ICON;
        b.mColor = 0xFF01A0FE;
        b.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(title);
        b.mContentText = NotificationCompat.Builder.limitCharSequenceLength(body);
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.mBigText = NotificationCompat.Builder.limitCharSequenceLength(body);
        b.setStyle(bigText);
        b.mPriority = Notification.PRIORITY_LOW;
        b.setDefaults(0);
        b.setSound(null);
        b.mNotification.vibrate = null;
        b.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        // Lock defaults to on, which makes the notification VISIBILITY_SECRET so nothing of it
        // shows on a secure lock screen. With np_lock off it is PRIVATE, and only its existence is
        // shown.
        boolean locked = ctx.getSharedPreferences("secx", Context.MODE_PRIVATE)
                .getBoolean("np_lock", true);
        b.mVisibility = locked ? Notification.VISIBILITY_SECRET : Notification.VISIBILITY_PRIVATE;
        b.mCategory = showProgress ? "progress" : "status";
        if (restore) {
            b.mContentIntent = mainPendingIntent(ctx, BACKUP_RESTORE_ID);
            if (showProgress) {
                b.setFlag(Notification.FLAG_ONGOING_EVENT, true);
                b.setFlag(Notification.FLAG_AUTO_CANCEL, false);
                // A negative attempts value is clamped to 0 progress and marks the bar
                // indeterminate. For example, -1 gives an indeterminate bar, and 60 gives 60 of
                // 100.
                int max = Math.max(0, st.attempts);
                b.mProgressMax = 100;
                b.mProgress = max;
                b.mProgressIndeterminate = st.attempts < 0;
            } else {
                b.setFlag(Notification.FLAG_ONGOING_EVENT, false);
                b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                if ("complete".equals(st.status)) {
                    // Only a completed restore gets an extra "Open" button, using request code
                    // BACKUP_RESTORE_ID + 1 so it does not reuse the content intent's code.
                    b.addAction(android.R.drawable.ic_menu_more, "Open",
                            mainPendingIntent(ctx, BACKUP_RESTORE_ID + 1));
                }
            }
        } else {
            // Tapping the backup notice opens MainActivity with the OPEN_BACKUP action, not the
            // bare main screen.
            b.mContentIntent = PendingIntent.getActivity(ctx, BACKUP_ID,
                    new Intent(ctx, MainActivity.class).setAction("com.galrirel.OPEN_BACKUP")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (showProgress) {
                b.setFlag(Notification.FLAG_ONGOING_EVENT, true);
                b.setFlag(Notification.FLAG_AUTO_CANCEL, false);
                int max = Math.max(0, st.attempts);
                b.mProgressMax = 100;
                b.mProgress = max;
                b.mProgressIndeterminate = st.attempts < 0;
            } else {
                b.setFlag(Notification.FLAG_ONGOING_EVENT, false);
                b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
            }
        }
        return b.build();
    }

    // =================================================================
    // SERVICE NOTIFICATION
    // =================================================================

    public static Notification buildServiceNotification(Context ctx) {
        // The persistent notice for the background service. It is ongoing, low priority and
        // silent, and opens the main screen with request code 8203.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_SVC);
        b.mNotification.icon = SMALL_ICON;
        b.mColor = 0xFF01A0FE;
        b.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength("Nimbus");
        b.mContentText = NotificationCompat.Builder.limitCharSequenceLength("Connected · background sync on");
        b.mPriority = Notification.PRIORITY_LOW;
        b.setDefaults(0);
        b.setSound(null);
        b.mNotification.vibrate = null;
        b.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        b.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        b.mCategory = "service";
        b.mContentIntent = mainPendingIntent(ctx, 8203);
        return b.build();
    }

    public static PendingIntent chatPendingIntent(Context ctx, String key, int requestCode) {
        // Each chat uses request codes from id*4: id*4 for the content tap, id*4+1 for reply,
        // id*4+2 for mark-read and id*4+3 for the Open button. Each chat therefore has four codes
        // of its own, and PendingIntents from different chats or purposes do not overwrite each
        // other's "chat" extra through FLAG_UPDATE_CURRENT.
        return PendingIntent.getActivity(ctx, requestCode,
                new Intent(ctx, MainActivity.class)
                        .setAction("com.galrirel.OPEN_CHAT")
                        .putExtra("chat", key)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * mid must not be null. An entry with the same mid only has its "st" replaced and keeps its
     * place in the list. An empty mid matches the first entry whose mid is empty or missing,
     * because optString yields "" for absent keys.
     */
    public static void appendHistory(JSONArray arr, String title, String mid, String status, long timestamp) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject existing = arr.optJSONObject(i);
            if (existing != null && mid.equals(existing.optString("mid"))) {
                try { existing.put("st", status); } catch (Exception ignored) {}
                return;
            }
        }
        // A null title turns this into an update-only call: an unknown mid adds nothing.
        // updateSendStatus relies on this.
        if (title == null) return;
        try {
            // New outgoing lines carry "me": true. showMessageNotification renders those with a
            // null person and adds a status suffix.
            arr.put(new JSONObject()
                    .put("n", "You")
                    .put("t", title)
                    .put("w", timestamp)
                    .put("me", true)
                    .put("mid", mid)
                    .put("st", status));
        } catch (Exception ignored) {
        }
        while (arr.length() > MAX_HISTORY) arr.remove(0);
    }

    public static void updateSendStatus(Context app, String key, String mid, String status) {
        // Passing a null entry reads the history without changing it. The patched array is then
        // written back under the same "h_" key.
        JSONArray hist = updateHistory(app, key, null);
        appendHistory(hist, null, mid, status, 0L);
        App.getPrefs(app).edit()
                .putString(PREF_HIST_PREFIX + key, hist.toString())
                .apply();
        boolean active = false;
        try {
            // Looks for a live notification tagged with the chat key, which is the tag
            // showMessageNotification and showSendFailure post under. Any failure, including a
            // null manager, leaves active false.
            NotificationManager ln = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification sb : ln.getActiveNotifications()) {
                if (key.equals(sb.getTag())) {
                    active = true;
                    break;
                }
            }
        } catch (Throwable ignored) {}
        // If the chat's notification is still showing, it is reposted quietly so the outgoing line
        // shows the new status; without a stored payload only "sent" gets the plain "Sent"
        // notice. Otherwise only a failure creates a notice.
        if (active && ("sent".equals(status) || hasLastPayload(app, key))) {
            repostLastMessage(app, key);
            return;
        }
        if ("failed".equals(status)) {
            // A failure with no notification showing gets the tap-to-open "Not sent" notice, which
            // stays up to 60 seconds.
            showSendFailure(app, key, "", false);
        }
    }

    /** Whether the chat's last push payload is stored, so repostLastMessage can rebuild its notification. */
    public static boolean hasLastPayload(Context app, String key) {
        return App.getPrefs(app).contains(PREF_LAST_PAYLOAD_PREFIX + key);
    }

    /**
     * Every stored payload value comes back as a string through optString.
     */
    public static void repostLastMessage(Context app, String key) {
        Map<String, String> data;
        try {
            // A missing payload reads as "". Parsing that throws and sets data to null.
            String raw = App.getPrefs(app).getString(PREF_LAST_PAYLOAD_PREFIX + key, "");
            JSONObject obj = new JSONObject(raw);
            data = new HashMap<String, String>();
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String k = it.next();
                data.put(k, obj.optString(k));
            }
        } catch (Throwable ignored) {
            data = null;
        }
        if (data == null) {
            // With no replayable payload, a short "Sent" notice is posted instead. That call also
            // deletes the chat's history.
            showSendFailure(app, key, "", true);
            return;
        }
        // "_quiet" makes showMessageNotification skip saving the payload, adding to the history,
        // downloading media and playing an alert. It rebuilds the notification from what is
        // already stored.
        data.put("_quiet", "1");
        showMessageNotification(app, data);
    }

    // =================================================================
    // MESSAGE NOTIFICATION (MessagingStyle)
    // =================================================================

    public static void cancelChatNotifications(Context ctx, String key) {
        // All four tags a chat can post under share the same numeric id, so each tag has to be
        // cancelled separately. The history is cleared, but the "ld_" payload stays, so
        // hasLastPayload can still be true afterwards.
        NotificationManagerCompat nm = new NotificationManagerCompat(ctx);
        nm.cancel(key, notificationId(key));
        nm.cancel("secx_react", notificationId(key));
        nm.cancel("secx_capture", notificationId(key));
        nm.cancel("secx_missed", notificationId(key));
        App.getPrefs(ctx).edit()
                .remove(PREF_HIST_PREFIX + key)
                .apply();
    }

    /** Stores a bounded inbox-style transcript per chat so the expanded
     *  notification keeps context instead of showing only the newest line. */
    public static JSONArray updateHistory(Context ctx, String key, JSONObject entry) {
        JSONArray arr;
        // Unparseable stored JSON starts a fresh, empty history instead of failing the
        // notification.
        try { arr = new JSONArray(App.getPrefs(ctx).getString(PREF_HIST_PREFIX + key, "[]")); }
        catch (Exception e) { arr = new JSONArray(); }
        // A null entry makes this read-only and nothing is written back. The replay path depends
        // on that.
        if (entry != null) {
            // Skip entries whose message id is already stored.
            String mid = entry.optString("mid");
            boolean exists = false;
            for (int i = 0; i < arr.length(); i++) {
                // Messages with an empty mid are never treated as duplicates, so each one is
                // appended.
                if (!mid.isEmpty() && mid.equals(arr.optJSONObject(i).optString("mid"))) {
                    exists = true;
                }
            }
            if (!exists) arr.put(entry);
            while (arr.length() > MAX_HISTORY) arr.remove(0);
            App.getPrefs(ctx).edit().putString(PREF_HIST_PREFIX + key, arr.toString()).apply();
        }
        return arr;
    }

    public static void showMessageNotification(Context ctx, Map<?, ?> data) {

        // The notification tag falls back from chat to sender to "secx", so every message
        // notification has a non-empty tag and id.
        String key = getString("chat", data);
        if (key.isEmpty()) key = getString("sender", data);
        if (key.isEmpty()) key = "secx";

        String senderPhone = getString("sender", data);
        String senderName = getString("name", data);
        // With no display name the sender is shown as "+" and the phone number, or as the app name
        // when that is also missing.
        if (senderName.isEmpty()) senderName = senderPhone.isEmpty()
                ? "Nimbus" : ("+" + senderPhone);
        String type = getString("type", data);
        // A chat is a group when the payload type says so or the key starts with "grp_". Groups
        // without a name are titled "Group".
        boolean isGroup = "group_msg".equals(type) || key.startsWith("grp_");
        String groupName = getString("gname", data);
        if (isGroup && groupName.isEmpty()) groupName = "Group";
        String kind = getString("kind", data);
        if (kind.isEmpty()) kind = getString("mtype", data);
        String previewPlain = getString("preview", data);
        String display = buildPreviewText(kind, previewPlain, getString("fname", data));

        long now = System.currentTimeMillis();
        boolean replayOnly = "1".equals(getString("_quiet", data));
        // Replays must not overwrite the stored payload, since it is the source they were rebuilt
        // from.
        if (!replayOnly) {
            try {
                // new JSONObject(Map) converts the payload values to JSON, and repostLastMessage
                // turns them back into strings.
                App.getPrefs(ctx).edit()
                        .putString(PREF_LAST_PAYLOAD_PREFIX + key, new JSONObject(data).toString())
                        .apply();
            } catch (Throwable ignored) {}
        }
        JSONObject newMsg = new JSONObject();
        try {
            newMsg.put("n", senderName)
                    .put("t", display)
                    .put("w", now)
                    .put("mid", getString("mid", data))
                    .put("s", senderPhone);
        } catch (Exception ignored) {}
        // The history is updated before the style is built, so the incoming message appears as the
        // last line of the transcript.
        JSONArray history = updateHistory(ctx, key, replayOnly ? null : newMsg);

        // Resolve current-message avatar synchronously.
        Bitmap senderIcon = loadAvatar(ctx, getString("avatar", data), senderName);

        // MessagingStyle requires a "you" person.
        Person you = new Person();
        you.mName = "You";
        you.mIcon = null;
        you.mUri = null;
        you.mKey = "me";
        you.mIsBot = false;
        you.mIsImportant = false;
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(you);

        // Add prior context first so newest real notification is last.
        if (isGroup) { style.mConversationTitle = groupName; style.mIsGroupConversation = Boolean.TRUE; }
        // Entries are added oldest first, which is the order MessagingStyle displays.
        for (int i = 0; i < history.length(); i++) {
            JSONObject old = history.optJSONObject(i);
            if (old == null) continue;
            String oldName = old.optString("n");
            String oldSender = old.optString("s");
            String senderKey = oldSender.isEmpty() ? oldName : oldSender;
            // Outgoing lines use a null person, which MessagingStyle treats as the "you" user.
            // "queued" and "failed" statuses are appended to the text, while "sent" or no status
            // adds nothing.
            if (old.optBoolean("me")) {
                String oldText = old.optString("t");
                String status = old.optString("st");
                if ("queued".equals(status)) oldText += "  ·  Waiting for network";
                else if ("failed".equals(status)) oldText += "  ·  Not sent";
                style.addMessage(new NotificationCompat.MessagingStyle.Message(oldText, old.optLong("w"), null));
            } else {
                // Past lines from the current sender reuse the downloaded avatar. Everyone else
                // gets a 128 px letter avatar, so a group transcript costs no extra downloads.
                IconCompat oldIcon = (oldSender.equals(senderPhone) || (oldSender.isEmpty() && oldName.equals(senderName)))
                        ? IconCompat.createWithBitmap(senderIcon)
                        : IconCompat.createWithBitmap(makeLetterAvatar(oldName, 128));
                Person oldPerson = new Person();
                oldPerson.mName = oldName;
                oldPerson.mIcon = oldIcon;
                oldPerson.mUri = null;
                oldPerson.mKey = senderKey;
                oldPerson.mIsBot = false;
                oldPerson.mIsImportant = false;
                style.addMessage(new NotificationCompat.MessagingStyle.Message(old.optString("t"), old.optLong("w"), oldPerson));
            }
        }

        String mediaUrl = normalizeUrl(getString("media", data));
        Bitmap picture = null;
        String k = kind.toLowerCase();
        // Pictures are fetched only for new image-like messages, and never while a reader is
        // enabled, because that branch shows no content.
        if (!replayOnly && !mediaUrl.isEmpty() && !NotificationReaders.isReaderEnabled(ctx)
                && (k.equals("image") || k.equals("photo") || k.equals("gif") || k.equals("sticker"))) {
            byte[] mediaBytes = NetUtil.downloadBytes(ctx, mediaUrl, 6_000_000);
            if (mediaBytes != null) {
                picture = decodeScaledBitmap(1024, mediaBytes);
                // Example: a 4096x3072 image decodes at sample 2 as 2048x1536, since sample 4
                // would leave the height at 768, below 1024. It is then scaled to 1024 wide with
                // height 1536*1024/2048 = 768.
                if (picture != null && picture.getWidth() > 1024) {
                    int height = picture.getHeight() * 1024 / picture.getWidth();
                    picture = Bitmap.createScaledBitmap(picture, 1024, height, true);
                }
            }
        }

        int id = notificationId(key);
        boolean lock = App.getPrefs(ctx).getBoolean("np_lock", true);
        String title = isGroup ? groupName : senderName;
        // With a reader enabled, only the app name and generic text are posted. The
        // MessagingStyle, names, previews and picture are all left out.
        if (NotificationReaders.isReaderEnabled(ctx)) {
            String outbound = "";
            for (int i = history.length() - 1; i >= 0; i--) {
                JSONObject old = history.optJSONObject(i);
                if (old != null && old.optBoolean("me")) {
                    // The newest outgoing entry decides the wording, and an entry without "st"
                    // counts as sent.
                    outbound = old.optString("st", "sent");
                    break;
                }
            }
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_MSG);
            b.mNotification.icon = SMALL_ICON;
            b.mColor = 0xFF01A0FE;
            b.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength("Nimbus");
            String contentText = "New message";
            // Status wording replaces "New message" only on quiet replays, which is what a
            // send-status change produces.
            if (replayOnly && !outbound.isEmpty()) {
                if ("queued".equals(outbound)) contentText = "Reply waiting for network";
                else if ("failed".equals(outbound)) contentText = "Reply not sent";
                else contentText = "Reply sent";
            }
            b.mContentText = NotificationCompat.Builder.limitCharSequenceLength(contentText);
            b.addAction(replyAction(ctx, key, id));
            b.addAction(markReadAction(ctx, key, id));
            b.mNotification.when = now;
            b.mShowWhen = true;
            b.mCategory = "msg";
            b.mPriority = Notification.PRIORITY_HIGH;
            b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
            b.mGroupKey = "secx_msgs";
            // On replay the update neither alerts nor sounds. New messages may alert, but the
            // sound itself comes from playAlert.
            b.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, replayOnly);
            b.mSilent = replayOnly;
            b.mVisibility = Notification.VISIBILITY_PRIVATE;
            b.mContentIntent = chatPendingIntent(ctx, key, id * 4);
            PendingIntent openIntent = chatPendingIntent(ctx, key, id * 4 + 3);
            b.addAction(new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_more, "Open", openIntent)
                    .build());
            b.setDefaults(Notification.DEFAULT_LIGHTS);
            b.setSound(null);
            b.mNotification.vibrate = null;
            if (lock) {
                // With lock enabled, the lock screen shows this stripped-down notice instead of
                // the private content.
                b.mPublicVersion = buildSimpleNotification(ctx, "msg_v3", "New message",
                        chatPendingIntent(ctx, key, id * 4));
            }
            try {
                new NotificationManagerCompat(ctx).notify(key, id, b.build());
            } catch (SecurityException ignored) {}
            // A replay plays nothing. A new message plays its alert with silent set to true in
            // this branch.
            if (!replayOnly) playAlert(ctx, data, isGroup, true);
            return;
        }

        NotificationCompat.Action reply = replyAction(ctx, key, id);
        NotificationCompat.Action markRead = markReadAction(ctx, key, id);
        NotificationCompat.Action openAction = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_more, "Open",
                chatPendingIntent(ctx, key, id * 4 + 3)).build();

        // Build notification using MessagingStyle for sender avatar inline.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_MSG);
        b.mNotification.icon = SMALL_ICON;
        b.mColor = 0xFF01A0FE;
        b.setLargeIcon(senderIcon);
        b.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(title);
        // In groups the collapsed line prefixes the sender, as in "Ana: 📷 Photo".
        b.mContentText = NotificationCompat.Builder.limitCharSequenceLength(isGroup ? (senderName + ": " + display) : display);
        b.mNotification.when = now;
        b.mShowWhen = true;
        b.mCategory = "msg";
        b.mPriority = Notification.PRIORITY_HIGH;
        b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        // Silent on re-post.
        b.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, replayOnly);
        b.mSilent = replayOnly;
        // Stack count shown next to the title when multiple msgs.
        b.mNumber = history.length();
        b.mGroupKey = "secx_msgs";
        b.mContentIntent = chatPendingIntent(ctx, key, id * 4);
        b.addAction(reply);
        b.addAction(markRead);
        b.addAction(openAction);
        b.mVisibility = Notification.VISIBILITY_PRIVATE;
        b.setDefaults(Notification.DEFAULT_LIGHTS);
        b.setSound(null);
        b.mNotification.vibrate = null;
        if (lock) {
            b.mPublicVersion = buildSimpleNotification(ctx, "msg_v3", "New message",
                    chatPendingIntent(ctx, key, id * 4));
        }

        // Below Android 9, BigPictureStyle replaces MessagingStyle, so the expanded view shows the
        // picture and the current preview but not the transcript.
        if (picture != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            NotificationCompat.BigPictureStyle bp = new NotificationCompat.BigPictureStyle();
            bp.mPictureIcon = IconCompat.createWithBitmap(picture);
            bp.mSummaryText = NotificationCompat.Builder.limitCharSequenceLength(display);
            bp.mSummaryTextSet = true;
            b.setStyle(bp);
        } else {
            if (picture != null) {
                try {
                    // On Android 9+ the picture goes into the MessagingStyle as a
                    // content URI that SystemUI is allowed to read.
                    File imageFile = new File(ctx.getCacheDir(), "n_" + id + ".jpg");
                    try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                        picture.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                    }
                    // getUriForFile throws unless the ".files" authority is a declared
                    // FileProvider that covers the cache directory. Any such failure is caught
                    // below, and the style is then posted without the picture.
                    Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", imageFile);
                    ctx.grantUriPermission("com.android.systemui", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Person mediaPerson = new Person();
                    mediaPerson.mName = senderName;
                    mediaPerson.mIcon = IconCompat.createWithBitmap(senderIcon);
                    mediaPerson.mUri = null;
                    mediaPerson.mKey = senderPhone.isEmpty() ? senderName : senderPhone;
                    mediaPerson.mIsBot = false;
                    mediaPerson.mIsImportant = false;
                    // The timestamp is one millisecond later than the history line for the same
                    // message, so the image entry sorts after it.
                    NotificationCompat.MessagingStyle.Message mediaItem = new NotificationCompat.MessagingStyle.Message(display, now + 1, mediaPerson);
                    mediaItem.mDataMimeType = "image/jpeg";
                    mediaItem.mDataUri = uri;
                    style.addMessage(mediaItem);
                } catch (Throwable ignored) {
                }
            }
            b.setStyle(style);
        }

        try {
            new NotificationManagerCompat(ctx).notify(key, id, b.build());
        } catch (SecurityException ignored) {}
        // The normal branch plays its alert with silent set to false.
        if (!replayOnly) playAlert(ctx, data, isGroup, false);
    }

    /**
     * Inputs must be non-null. The kind is lower-cased, and a preview that only repeats the kind
     * is dropped, so kind "Photo" with preview "photo" gives "📷 Photo". For documents the file
     * name wins over the preview: kind "pdf" with fname "a.pdf" gives "📄 a.pdf".
     */
    public static String buildPreviewText(String kindRaw, String plaintext, String fileName) {
        String kind = kindRaw.toLowerCase();
        String preview = plaintext.trim();
        if (preview.equals(kind)) preview = "";
        switch (kind) {
            case "photo":
            case "image":
            case "gif":
            case "sticker":
                return "📷 " + (preview.isEmpty() ? "Photo" : preview);
            case "file":
            case "document":
            case "pdf":
            case "doc":
                return "📄 " + (fileName.isEmpty() ? (preview.isEmpty() ? "Document" : preview) : fileName);
            case "video":
                return "🎥 " + (preview.isEmpty() ? "Video" : preview);
            case "audio":
            case "voice":
                return "🎤 " + (preview.isEmpty() ? "Voice message" : preview);
            case "location":
                return "📍 " + (preview.isEmpty() ? "Location" : preview);
            case "contact":
                return "👤 " + (preview.isEmpty() ? "Contact" : preview);
            case "wallet":
            case "payment":
                return "💸 " + (preview.isEmpty() ? "Payment" : preview);
            case "post_share":
                return "🔗 " + (preview.isEmpty() ? "Shared a post" : preview);
            default:
                if (preview.isEmpty()) return "New message";
                if (URL_PATTERN.matcher(preview).find() && !preview.startsWith("🔗")) return "🔗 " + preview;
                return preview;
        }
    }

    // =================================================================
    // MISSED CALL NOTIFICATION
    // =================================================================

    public static void showMissedCall(Context ctx, Map<?, ?> data) {
        String sender = getString("sender", data);
        // Call payloads may name the caller under "from" instead of "sender".
        if (sender.isEmpty()) sender = getString("from", data);
        String key = getString("chat", data);
        if (key.isEmpty()) key = sender;
        if (key.isEmpty()) key = "secx";

        String name = getString("name", data);
        if (name.isEmpty()) name = sender.isEmpty() ? "Nimbus" : ("+" + sender);
        // Only "video" = "1" labels the call as a video call; any other value, or none, gives a
        // voice call.
        String title = "1".equals(getString("video", data))
                ? "Missed video call" : "Missed voice call";

        int id = notificationId(key);
        boolean lock = App.getPrefs(ctx).getBoolean("np_lock", true);
        if (NotificationReaders.isReaderEnabled(ctx)) {
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_MISSED);
            b.mNotification.icon = SMALL_ICON;
            b.mColor = 0xFF01A0FE;
            b.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength("Nimbus");
            b.mContentText = NotificationCompat.Builder.limitCharSequenceLength("Missed call");
            long now = System.currentTimeMillis();
            b.mNotification.when = now;
            b.mShowWhen = true;
            b.mCategory = "call";
            b.mPriority = Notification.PRIORITY_HIGH;
            b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
            b.mGroupKey = "secx_msgs";
            b.mVisibility = Notification.VISIBILITY_PRIVATE;
            b.mContentIntent = chatPendingIntent(ctx, key, id * 4);
            b.setDefaults(Notification.DEFAULT_LIGHTS);
            b.setSound(null);
            b.mNotification.vibrate = null;
            if (lock) {
                b.mPublicVersion = buildSimpleNotification(ctx, "missed_v1", "Missed call",
                        chatPendingIntent(ctx, key, id * 4));
            }
            try {
                // Missed calls use the chat's id under the "secx_missed" tag, so they sit beside
                // the chat's message notification without replacing it, and
                // cancelChatNotifications clears both.
                new NotificationManagerCompat(ctx).notify("secx_missed", id, b.build());
            } catch (SecurityException ignored) {}
            playAlert(ctx, data, false, true);
            return;
        }

        Bitmap icon = loadAvatar(ctx, getString("avatar", data), name);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_MISSED);
        b.mNotification.icon = SMALL_ICON;
        b.mColor = 0xFF01A0FE;
        b.setLargeIcon(icon);
        b.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(name);
        b.mContentText = NotificationCompat.Builder.limitCharSequenceLength(title);

        long now = System.currentTimeMillis();
        b.mNotification.when = now;
        b.mShowWhen = true;
        b.mCategory = "call";
        b.mPriority = Notification.PRIORITY_HIGH;
        b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        b.mGroupKey = "secx_msgs";
        b.mVisibility = Notification.VISIBILITY_PRIVATE;
        b.mContentIntent = chatPendingIntent(ctx, key, id * 4);
        b.setDefaults(Notification.DEFAULT_LIGHTS);
        b.setSound(null);
        b.mNotification.vibrate = null;
        if (lock) {
            b.mPublicVersion = buildSimpleNotification(ctx, "missed_v1", "Missed call",
                    chatPendingIntent(ctx, key, id * 4));
        }
        try {
            new NotificationManagerCompat(ctx).notify("secx_missed", id, b.build());
        } catch (SecurityException ignored) {}
        playAlert(ctx, data, false, false);
    }

    /**
     * With success true this posts a "Sent" notice that times out after 2.5 seconds and deletes
     * the chat's history. Otherwise it posts "Not sent — tap to open", which lasts up to 60
     * seconds. It uses the chat's own tag and id, so it replaces any message notification showing
     * for that chat.
     */
    public static void showSendFailure(Context ctx, String key, String text, boolean success) {
        int id = notificationId(key);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_MSG);
        b.mNotification.icon = SMALL_ICON;
        b.mColor = 0xFF01A0FE;
        b.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(success ? "Sent" : "Not sent — tap to open");
        b.mContentText = NotificationCompat.Builder.limitCharSequenceLength(text);
        b.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        b.mSilent = true;
        b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        b.mContentIntent = chatPendingIntent(ctx, key, id * 4);
        b.mTimeout = success ? 2500L : 60000L;
        try { new NotificationManagerCompat(ctx).notify(key, id, b.build()); }
        catch (SecurityException ignored) {}
        if (success) App.getPrefs(ctx).edit()
                .remove(PREF_HIST_PREFIX + key)
                .apply();
    }

    public static NotificationCompat.Action replyAction(Context ctx, String key, int id) {
        HashSet<String> emptyChoices = new HashSet<>();
        Bundle emptyExtras = new Bundle();
        // The typed text comes back under the "reply_text" result key, which the receiving side
        // must read. Free-form input is allowed next to the QUICK_REPLIES choices, and the empty
        // set means no data types beyond text are accepted.
        RemoteInput replyInput = new RemoteInput("reply_text", "Reply",
                QUICK_REPLIES, true, emptyExtras, emptyChoices);
        NotificationCompat.Action.Builder action = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, "Reply",
                buildActionIntent(ctx, "com.galrirel.REPLY", key, id * 4 + 1, true));
        action.mRemoteInputs = new ArrayList<>();
        action.mRemoteInputs.add(replyInput);
        // 1 is NotificationCompat.Action.SEMANTIC_ACTION_REPLY, which tells the system and
        // wearables this button sends a reply.
        action.mSemanticAction = 1;
        action.mAllowGeneratedReplies = true;
        action.mIsContextual = false;
        action.mShowsUserInterface = true;
        return action.build();
    }

    public static NotificationCompat.Action markReadAction(Context ctx, String key, int id) {
        NotificationCompat.Action.Builder action = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_view,
                "Mark as read", buildActionIntent(ctx, "com.galrirel.MARK_READ", key, id * 4 + 2, false));
        // 2 is NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ.
        action.mSemanticAction = 2;
        action.mIsContextual = false;
        action.mShowsUserInterface = true;
        return action.build();
    }
}
