package app.bridge;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.galrirel.app.ActionReceiver;
import com.galrirel.app.App;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replies sent from notifications, with a persistent retry queue, plus the app-icon themes.
 *
 * A reply is posted to the server at once. When the network or the server fails, it is kept in
 * the "reply_queue" pref (a JSON array of {chat, text, id, at}) and a REPLY_RETRY broadcast to
 * ActionReceiver sends it again later.
 */
public final class ReplyQueue {

    private static final String PREF_QUEUE = "reply_queue";
    private static final String RETRY_ACTION = "com.galrirel.REPLY_RETRY";
    private static final int RETRY_REQUEST_CODE = 8205;
    // Delay before the next retry when replies are still waiting after a flush.
    private static final long RETRY_DELAY_MS = 60_000L;
    private static final AtomicBoolean flushing = new AtomicBoolean(false);
    private static final Random RANDOM = new Random();

    /** App-icon theme names; each one is the activity-alias ".Icon_" + name. */
    public static final String[] themeNames = {
            "original", "dark", "light", "blue", "green", "red",
            "purple", "orange", "teal", "pink", "gold", "mono"
    };

    private ReplyQueue() {}

    /** Client id of one reply, e.g. "r1718000000000_3fa2c1". */
    public static String makeReplyId() {
        return "r" + System.currentTimeMillis() + "_" + Integer.toHexString(RANDOM.nextInt(0x1000000));
    }

    /**
     * Posts the reply. "sent" when the server took it, "queued" when the network failed or the
     * server answered 5xx (worth retrying), "failed" for any other answer.
     */
    public static String sendReply(Context ctx, String chat, String text, String clientId) {
        Map<String, String> form = new HashMap<>();
        form.put("action", "send_message");
        form.put("to", chat);
        form.put("text", text);
        form.put("client_id", clientId);
        String[] res = NetUtil.sendRequest(ctx, "POST", "/inc/chat_api.php", form);
        int status;
        try {
            status = Integer.parseInt(res[0]);
        } catch (Exception e) {
            status = 0;
        }
        if (status == 0 || status >= 500) return "queued";
        if (status != 200) return "failed";
        try {
            return new JSONObject(res[1]).optBoolean("success", false) ? "sent" : "failed";
        } catch (Exception e) {
            return "failed";
        }
    }

    /** The stored queue; empty when nothing is stored or the pref does not parse. */
    public static synchronized JSONArray loadQueue(Context ctx) {
        try {
            return new JSONArray(App.getPrefs(ctx).getString(PREF_QUEUE, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static synchronized void saveQueue(Context ctx, JSONArray queue) {
        App.getPrefs(ctx).edit().putString(PREF_QUEUE, queue.toString()).apply();
    }

    /** Adds a reply to the stored queue; an id already queued is not added twice. */
    public static synchronized void enqueueReply(Context ctx, String chat, String text, String id) {
        JSONArray queue = loadQueue(ctx);
        for (int i = 0; i < queue.length(); i++) {
            JSONObject o = queue.optJSONObject(i);
            if (o != null && id.equals(o.optString("id"))) return;
        }
        try {
            queue.put(new JSONObject()
                    .put("chat", chat)
                    .put("text", text)
                    .put("id", id)
                    .put("at", System.currentTimeMillis()));
        } catch (Exception ignored) {
        }
        saveQueue(ctx, queue);
    }

    /** Delivers REPLY_RETRY to ActionReceiver after delayMs. */
    public static void scheduleRetry(Context ctx, long delayMs) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent intent = new Intent(ctx, ActionReceiver.class).setAction(RETRY_ACTION);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, RETRY_REQUEST_CODE, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, pi);
    }

    /**
     * Sends every queued reply. Sent and failed ones leave the queue and their chat's send
     * status is updated; a sent reply also marks its chat read. Replies still waiting for the
     * network stay queued and another retry is scheduled.
     */
    public static void flushReplies(Context ctx) {
        // Resume, push and the retry alarm may all flush at once: one flush at a time, so a
        // queued reply is sent once.
        if (!flushing.compareAndSet(false, true)) return;
        try {
            flushQueue(ctx);
        } finally {
            flushing.set(false);
        }
    }

    private static void flushQueue(Context ctx) {
        JSONArray queue = loadQueue(ctx);
        if (queue.length() == 0) return;
        HashSet<String> done = new HashSet<>();
        boolean pending = false;
        for (int i = 0; i < queue.length(); i++) {
            JSONObject o = queue.optJSONObject(i);
            if (o == null) continue;
            String chat = o.optString("chat");
            String id = o.optString("id");
            String result = sendReply(ctx, chat, o.optString("text"), id);
            if ("queued".equals(result)) {
                pending = true;
                continue;
            }
            done.add(id);
            if ("sent".equals(result)) ActionReceiver.markRead(ctx, chat);
            NotifyHelper.updateSendStatus(ctx, chat, id, result);
        }
        // Entries added while sending are kept: only the finished ids are removed from the
        // queue as it is now.
        synchronized (ReplyQueue.class) {
            JSONArray now = loadQueue(ctx);
            JSONArray kept = new JSONArray();
            for (int i = 0; i < now.length(); i++) {
                JSONObject o = now.optJSONObject(i);
                if (o != null && !done.contains(o.optString("id"))) kept.put(o);
            }
            saveQueue(ctx, kept);
        }
        if (pending) scheduleRetry(ctx, RETRY_DELAY_MS);
    }

    /**
     * Enables the launcher alias of the given theme, disables the other eleven and stores the
     * choice in pref "app_icon". False for a name not in themeNames.
     */
    public static boolean setAppIcon(Context ctx, String name) {
        boolean known = false;
        for (String n : themeNames) {
            if (n.equals(name)) known = true;
        }
        if (!known) return false;
        PackageManager pm = ctx.getPackageManager();
        // The chosen alias is enabled first, so the launcher always has one entry.
        pm.setComponentEnabledSetting(new ComponentName(ctx, "com.galrirel.app.Icon_" + name),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        for (String n : themeNames) {
            if (n.equals(name)) continue;
            pm.setComponentEnabledSetting(new ComponentName(ctx, "com.galrirel.app.Icon_" + n),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
        App.getPrefs(ctx).edit().putString("app_icon", name).apply();
        return true;
    }
}
