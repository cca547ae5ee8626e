package app.bridge;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galrirel.app.MainActivity;

import java.util.concurrent.ConcurrentHashMap;

// Shows upload progress; without a known percentage it shows "Uploading…".
public abstract class UploadNotifier {

    public static final ConcurrentHashMap uploadIds = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap titles = new ConcurrentHashMap<>();
    /**
     * 300,000 ms is five minutes.
     */
    private static final long UPLOAD_NOTIFY_TIMEOUT_MS = 300_000L;

    public static void showUploadProgress(MainActivity activity, String uploadId, int pct) {
        Context ctx = activity.getApplicationContext();
        String descriptor = (String) titles.get(uploadId);
        String title = (descriptor == null || descriptor.isEmpty()) ? "Upload" : descriptor;
        // A negative pct means the progress is unknown, so no percentage is shown.
        String text = pct >= 0 ? "Uploading… " + pct + "%" : "Uploading…";
        Intent intent = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 512 and the same intent are used for every upload, so all uploads share one
        // PendingIntent, updated in place.
        PendingIntent pi = PendingIntent.getActivity(ctx, 512, intent, piFlags);
        q.q_2 builder = new q.q_2(ctx, "upload_v1");
        builder.B.icon = 2131230850;
        builder.v = 0xFF01A0FE;
        builder.e = q.q_2.d(title);
        builder.f = q.q_2.d(text);
        builder.t = "progress";
        builder.k = -1;
        builder.f(2, true);
        builder.f(16, false);
        builder.C = true;
        builder.f(8, true);
        builder.g = pi;
        builder.z = UPLOAD_NOTIFY_TIMEOUT_MS;
        builder.o = 100;
        // Clamped so an unknown pct of -1 is stored as 0.
        builder.p = Math.max(0, pct);
        builder.q_3 = pct < 0;
        try {
            q.U_2 nm = new q.U_2(ctx);
            Integer id = (Integer) uploadIds.get(uploadId);
            // The masked hash is 0 to 1023, so ids run from 31000 to 32023; a masked value of 5
            // gives 31005. The id is cached so later updates replace the same notification. Two
            // uploads can end up with the same id.
            if (id == null) { id = 31000 + (uploadId.hashCode() & 0x3FF); uploadIds.put(uploadId, id); }
            // A failure to post is ignored, so progress is never shown for that update.
            nm.d(null, id, builder.c());
        } catch (Throwable ignored) {}
    }
}
