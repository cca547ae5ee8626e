package jobs;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import reminders.ReminderStore;

/**
 * "Remind me" on an incoming call: a reminder to call back, through ReminderStore.
 */
public final class CallReminder {

    // Time until the call-back reminder fires.
    private static final long DELAY_MS = 10 * 60_000L;

    private CallReminder() {}

    /**
     * Schedules the call-back reminder from the CALL_REMIND intent's extras "call_id", "from"
     * (caller id, also the chat the reminder opens) and "name".
     */
    public static void remind(Context ctx, Intent intent) {
        String callId = intent.getStringExtra("call_id");
        String from = intent.getStringExtra("from");
        String name = intent.getStringExtra("name");
        if (from == null) from = "";
        if (name == null || name.isEmpty()) name = from;
        String id = "call_" + (callId == null || callId.isEmpty() ? from : callId);
        try {
            JSONObject item = new JSONObject()
                    .put("id", id)
                    .put("at", System.currentTimeMillis() + DELAY_MS)
                    .put("chat", from)
                    .put("title", ("Call back " + name).trim())
                    .put("text", "You asked to be reminded to call back");
            ReminderStore.schedule(ctx, item.toString());
        } catch (Exception ignored) {
        }
    }
}
