/*
 * Turns a broadcast carrying a reminder id into a notification and a tone. The reminder is loaded
 * from ReminderStore and its entry removed from the "secx_reminders" preferences. A notification
 * is then posted from the stored chat, title and text, and the message tone plays.
 */
package com.galrirel.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;

import reminders.ReminderStore;

import org.json.JSONObject;

import app.bridge.NotifyHelper;
import app.bridge.ToneUtils;

public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String id = intent == null ? null : intent.getStringExtra("id");
        // A missing intent, a missing or empty id, or an id with no stored reminder ends here with
        // nothing shown.
        if (id == null || id.isEmpty()) return;
        JSONObject item = ReminderStore.loadReminder(ctx, id);
        if (item == null) return;
        // The entry is removed before posting, so a failure to post or to play the tone does not
        // leave it stored.
        ctx.getSharedPreferences("secx_reminders", Context.MODE_PRIVATE)
            .edit().remove(id).apply();
        String chat = item.optString("chat", "");
        String title = item.optString("title", "");
        String text = item.optString("text", "");
        if (title == null || title.isEmpty()) title = "Reminder";
        if (text == null) text = "";
        // chat.hashCode() & 0xffff keeps values in 0..65535, so ids fall in 920000..985535. A
        // later reminder for the same chat replaces the earlier one under tag "secx_remind", and a
        // null chat gives 920000.
        int notifId = 920000 + (chat == null ? 0 : (chat.hashCode() & 0xffff));
        String ch = "remind_v1";
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, ch);
        b.mNotification.icon = R.drawable.ic_stat_secx;
        b.mColor = 0xFF01A0FE;
        b.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(title);
        b.mContentText = NotificationCompat.Builder.limitCharSequenceLength(text);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.mBigText = NotificationCompat.Builder.limitCharSequenceLength(text);
        b.setStyle(style);
        b.mNotification.when = System.currentTimeMillis();
        b.mShowWhen = true;
        b.mCategory = "reminder";
        b.mPriority = Notification.PRIORITY_HIGH;
        b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        b.mVisibility = Notification.VISIBILITY_PRIVATE;
        // Reminders tied to a chat open that chat, and others open the main screen, both with
        // request code notifId * 4.
        PendingIntent open = (chat != null && !chat.isEmpty())
            ? NotifyHelper.chatPendingIntent(ctx, chat, notifId * 4)
            : NotifyHelper.mainPendingIntent(ctx, notifId * 4);
        b.mContentIntent = open;
        b.setDefaults(Notification.DEFAULT_LIGHTS);
        b.setSound(null);
        b.mNotification.vibrate = null;
        try { new NotificationManagerCompat(ctx).notify("secx_remind", notifId, b.build()); }
        catch (SecurityException ignored) {}
        // The tone plays after posting, using settings loaded for the "message" kind with an empty
        // data map.
        ToneUtils.startPlaying(ctx, ToneUtils.loadToneSettings(ctx, new HashMap<>(), "message", false));
    }
}
