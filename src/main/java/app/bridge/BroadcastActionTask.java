/*
 * Runs one notification action as a Runnable holding a broadcast's PendingResult, choosing the
 * branch by action string, and always finishes that result, even if the action throws. A reply is
 * added to the stored chat history as "sending" and the notification reposted before the network
 * send. The send result then updates the status, and a "queued" result is stored for retry. Other
 * branches flush queued replies, remind about calls, mark chats read, decline or hang up calls, or
 * forward hangup and media toggle into the web page through MainActivity's active instance.
 */
package app.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrirel.app.ActionReceiver;
import com.galrirel.app.App;
import com.galrirel.app.CallService;
import com.galrirel.app.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import jobs.CallReminder;

// Runs a notification action and finishes the broadcast's pending result afterwards.
public final class BroadcastActionTask implements Runnable {

    public final String action, payload;
    public final Context appCtx;
    public final String accountId;
    public final Intent intent;
    /**
     * Must be finished exactly once; run does this in its finally block.
     */
    public final BroadcastReceiver.PendingResult pending;

    public BroadcastActionTask(String action, String payload, Context appCtx, String accountId,
                               Intent intent, BroadcastReceiver.PendingResult pending) {
        this.action = action;
        this.payload = payload;
        this.appCtx = appCtx;
        this.accountId = accountId;
        this.intent = intent;
        this.pending = pending;
    }

    @Override public final void run() {
        String action = this.action, payload = this.payload;
        Context appCtx = this.appCtx;
        String accountId = this.accountId;
        Intent intent = this.intent;
        BroadcastReceiver.PendingResult pending = this.pending;
        try {
            // Missing or blank replies are ignored; the text is trimmed before it is stored and
            // sent.
            if ("com.galrirel.REPLY".equals(action) && payload != null && !payload.trim().isEmpty()) {
                String text = payload.trim();

                // One client id ties together the history entry, any queued retry and the final
                // status update.
                String clientId = ReplyQueue.makeReplyId();
                JSONArray updated = NotifyHelper.updateHistory(appCtx, accountId, null);
                NotifyHelper.appendHistory(updated, text, clientId, "sending", System.currentTimeMillis());
                // The history is saved under "h_" plus the account id before sending, so the
                // reposted notification shows the pending reply.
                App.getPrefs(appCtx).edit()
                    .putString("h_" + accountId, updated.toString()).apply();
                if (NotifyHelper.hasLastPayload(appCtx, accountId)) NotifyHelper.repostLastMessage(appCtx, accountId);

                String result = ReplyQueue.sendReply(appCtx, accountId, text, clientId);
                // A "queued" result is stored and a retry is scheduled with delay 0; only "sent"
                // marks the chat read, and the status takes whatever result came back.
                if ("queued".equals(result)) {
                    ReplyQueue.enqueueReply(appCtx, accountId, text, clientId);
                    ReplyQueue.scheduleRetry(appCtx, 0);
                }

                if ("sent".equals(result)) ActionReceiver.markRead(appCtx, accountId);
                NotifyHelper.updateSendStatus(appCtx, accountId, clientId, result);
            } else if ("com.galrirel.REPLY_RETRY".equals(action)) {
                // A retry broadcast also resumes any pending call decline.
                ReplyQueue.flushReplies(appCtx);
                CallService.resumePendingDecline(appCtx);
            } else if ("com.galrirel.CALL_REMIND".equals(action)) {
                CallReminder.remind(appCtx, intent);
            } else if ("com.galrirel.MARK_READ".equals(action)) {
                if (ActionReceiver.markRead(appCtx, accountId))
                    NotifyHelper.cancelChatNotifications(appCtx, accountId);
            } else if ("com.galrirel.DECLINE".equals(action)) {
                CallService.endCall(appCtx, intent.getStringExtra("call_id"));
            } else if ("com.galrirel.HANGUP".equals(action)) {
                // Falls back to the stored ongoing call id when the intent carries none.
                String cid = intent.getStringExtra("call_id");
                long connectedAt = 0L;
                try {
                    if (cid == null || cid.isEmpty())
                        cid = App.getPrefs(appCtx).getString("ongoing_call_id", "");
                    // If reading preferences fails, cid stays as the intent gave it and
                    // connectedAt stays 0.
                    connectedAt = App.getPrefs(appCtx).getLong("ongoing_call_since", 0L);
                } catch (Throwable ignored) {}
                // The stored call is cleared only after its id and start time were read above.
                CallService.clearOngoingCall(appCtx);
                // Let the web layer run its hangup handler.
                MainActivity ma = MainActivity.activeInstance;
                if (ma != null) ma.runScript(
                    "try{if(typeof window.__secxNativeHangup==='function')window.__secxNativeHangup()}catch(e){}");
                // Report the call end to the server.
                if (cid != null && !cid.isEmpty()) {
                    // Duration is in whole seconds and never negative; e.g. connected 95400 ms ago
                    // gives 95, and no stored start gives 0.
                    long duration = connectedAt > 0L
                        ? Math.max(0L, (System.currentTimeMillis() - connectedAt) / 1000L)
                        : 0L;
                    Map<String, String> fields = new HashMap<>();
                    fields.put("action", "end");
                    fields.put("call_id", cid);
                    fields.put("reason", "ended");
                    fields.put("duration", String.valueOf(duration));
                    fields.put("was_connected", "1");
                    NetUtil.sendRequest(appCtx, "POST", "/inc/call_api.php", fields);
                }
            } else if ("com.galrirel.MEDIA_TOGGLE".equals(action)) {
                MainActivity ma = MainActivity.activeInstance;
                // Nothing happens when no activity instance is active.
                if (ma != null) ma.runScript(
                    "try{if(typeof window.__secxMediaToggle==='function')window.__secxMediaToggle()}catch(e){}");
            }
        } finally {
            pending.finish();
        }
    }
}
