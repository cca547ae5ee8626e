package com.galrirel.app;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.bridge.BroadcastActionTask;
import app.bridge.NetUtil;

/**
 * Receives the notification action broadcasts (reply, mark read, media toggle, reply retry, call
 * remind, decline, hang up) and hands each to a BroadcastActionTask on NetUtil.executor. goAsync
 * keeps the broadcast alive until the task finishes its pending result.
 */
public class ActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        // The typed reply arrives as a RemoteInput result under "reply_text"; other actions carry
        // none.
        String replyText = null;
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        if (results != null) {
            CharSequence typed = results.getCharSequence("reply_text");
            if (typed != null) replyText = typed.toString();
        }
        BroadcastReceiver.PendingResult pendingResult = goAsync();
        NetUtil.executor.execute(new BroadcastActionTask(action, replyText, ctx.getApplicationContext(),
                intent.getStringExtra("chat"), intent, pendingResult));
    }

    /**
     * Tells the server that the chat was read. True only for HTTP 200 with "success": true.
     */
    public static boolean markRead(Context ctx, String chat) {
        Map<String, String> form = new HashMap<>();
        form.put("action", "mark_read");
        form.put("chat", chat);
        String[] res = NetUtil.sendRequest(ctx, "POST", "/inc/chat_api.php", form);
        if (!"200".equals(res[0])) return false;
        try {
            return new JSONObject(res[1]).optBoolean("success", false);
        } catch (Exception e) {
            return false;
        }
    }
}
