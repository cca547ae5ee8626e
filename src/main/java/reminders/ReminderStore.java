package reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galrirel.app.ReminderReceiver;

import org.json.JSONObject;

/**
 * Reminders set by the page. Each is kept as its JSON in the "secx_reminders" prefs under its
 * "id", and an alarm at "at" (epoch ms) fires ReminderReceiver with that id. Other keys read by
 * the receiver: chat, title, text.
 */
public final class ReminderStore {

    private static final String PREFS = "secx_reminders";

    private ReminderStore() {}

    /** Stores the reminder and sets its alarm. False when "id" or "at" is missing or the JSON is bad. */
    public static boolean schedule(Context ctx, String json) {
        JSONObject item;
        try {
            item = new JSONObject(json);
        } catch (Exception e) {
            return false;
        }
        String id = item.optString("id", "");
        long at = item.optLong("at", 0L);
        if (id.isEmpty() || at <= 0L) return false;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(id, item.toString()).apply();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return false;
        PendingIntent pi = reminderIntent(ctx, id);
        // Exact alarms need the host's permission from API 31; without it the alarm is inexact.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
            am.set(AlarmManager.RTC_WAKEUP, at, pi);
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
        return true;
    }

    /** The broadcast to ReminderReceiver for one id; built the same way to cancel it. */
    public static PendingIntent reminderIntent(Context ctx, String id) {
        Intent intent = new Intent(ctx, ReminderReceiver.class).putExtra("id", id);
        return PendingIntent.getBroadcast(ctx, id.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** The stored reminder, or null when none is stored under the id or it does not parse. */
    public static JSONObject loadReminder(Context ctx, String id) {
        String raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(id, null);
        if (raw == null) return null;
        try {
            return new JSONObject(raw);
        } catch (Exception e) {
            return null;
        }
    }
}
