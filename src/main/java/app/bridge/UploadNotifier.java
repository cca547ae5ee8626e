/*
 * Posts or updates one ongoing, silent progress notification per upload id on the "upload_v1"
 * channel, and a tap on it opens MainActivity. The notification id for an upload is worked out on
 * first use and stored in uploadIds, so later calls for the same upload replace the same
 * notification.
 */
package app.bridge;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galrirel.app.MainActivity;
import com.galrirel.app.R;

import java.util.concurrent.ConcurrentHashMap;

// Shows upload progress; without a known percentage it shows "Uploading…".
public abstract class UploadNotifier {

    /**
     * Maps an upload id to its notification id. showUploadProgress fills it the first time it sees
     * that upload.
     */
    public static final ConcurrentHashMap uploadIds = new ConcurrentHashMap<>();
    /**
     * Maps an upload id to a title. A missing or empty entry shows as "Upload".
     */
    public static final ConcurrentHashMap titles = new ConcurrentHashMap<>();
    /**
     * This is the builder's timeout: the system cancels the notification 300000 ms, five minutes,
     * after it is posted.
     */
    private static final long UPLOAD_NOTIFY_TIMEOUT_MS = 300_000L;

    public static void showUploadProgress(MainActivity activity, String uploadId, int pct) {
        Context ctx = activity.getApplicationContext();
        String descriptor = (String) titles.get(uploadId);
        String title = (descriptor == null || descriptor.isEmpty()) ? "Upload" : descriptor;
        // A negative pct means the progress is unknown. The text then drops the percentage, the
        // bar becomes indeterminate and its value is clamped to 0. With pct 42 the text is
        // "Uploading… 42%" and the bar shows 42 of 100.
        String text = pct >= 0 ? "Uploading… " + pct + "%" : "Uploading…";
        Intent intent = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Every upload uses request code 512, so FLAG_UPDATE_CURRENT keeps a single shared
        // PendingIntent. FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        PendingIntent pi = PendingIntent.getActivity(ctx, 512, intent, piFlags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "upload_v1");
        builder.mNotification.icon = R.drawable.ic_stat_secx;
        builder.mColor = 0xFF01A0FE;
        builder.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(title);
        builder.mContentText = NotificationCompat.Builder.limitCharSequenceLength(text);
        builder.mCategory = "progress";
        builder.mPriority = Notification.PRIORITY_LOW;
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, false);
        builder.mSilent = true;
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.mContentIntent = pi;
        builder.mTimeout = UPLOAD_NOTIFY_TIMEOUT_MS;
        builder.mProgressMax = 100;
        builder.mProgress = Math.max(0, pct);
        builder.mProgressIndeterminate = pct < 0;
        try {
            NotificationManagerCompat nm = new NotificationManagerCompat(ctx);
            Integer id = (Integer) uploadIds.get(uploadId);
            // The mask keeps the low ten bits of the hash and never goes negative, giving ids
            // 31000 to 32023. A hash of 1025 gives 31001, and two uploads with equal low bits
            // share one notification.
            if (id == null) { id = 31000 + (uploadId.hashCode() & 0x3FF); uploadIds.put(uploadId, id); }
            nm.notify(null, id, builder.build());
        } catch (Throwable ignored) {}
    }
}
