/*
 * Handles Firebase Cloud Messaging callbacks. onNewToken stores the registration token, and
 * onMessageReceived turns each push into a notification, a call action or a preference update. A
 * push's data is flattened into a private HashMap and notification-block fields fill its gaps. The
 * np_r and np_l flags are written to the "secx" preferences, queued replies are handed to an
 * executor, and the push time and type are recorded before the code switches on "type". Most
 * branches skip posting while App.started is set. Branches that build their own notifications show
 * generic wording when NotificationReaders reports a reader enabled, and use a tag plus an id
 * derived from the chat or kind, or fixed, so a later push with the same key replaces the earlier
 * notification.
 */
package com.galrirel.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.util.Log;

import androidx.activity.PostedTask;
import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

import k.ExtraReader;

import app.bridge.NetUtil;
import app.bridge.NotificationReaders;
import app.bridge.NotifyHelper;
import app.bridge.ReplyQueue;

public class PushService extends FirebaseMessagingService {
    public static final int DEFAULT = 0;

    /**
     * Points "chat" at the sender for one-to-one pushes, editing the map in place. Group chats
     * (chat starting "grp_"), a missing or empty sender and the sender "admin" leave the map as it
     * is. Example: {sender "12345", chat "abc"} ends with chat "12345", while {sender "12345",
     * chat "grp_7"} is unchanged.
     */
    public static void normalizeChat(HashMap<String, String> data) {
        String sender = data.get("sender");
        String chat = data.get("chat");
        if (chat != null && chat.startsWith("grp_")) return;
        if (sender != null && !sender.isEmpty() && !"admin".equals(sender))
            data.put("chat", sender);
    }

    @Override
    public void onNewToken(String token) {
        // The token is stored under "fcm_token" before NetUtil.startOnce is called. apply()
        // updates the in-memory preferences at once and writes to disk later, so a read of
        // fcm_token made during startOnce already returns the new token.
        SharedPreferences p = getSharedPreferences("secx", MODE_PRIVATE);
        p.edit().putString("fcm_token", token).apply();
        NetUtil.startOnce(this);
    }

    /**
     * Every step up to the switch runs for each push, whatever its type. The flag writes, the
     * reply-queue check and the last-push record therefore happen even when nothing is shown
     * afterwards.
     */
    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // Data payload is built once from the bundle, leaving out transport keys.
        if (msg.data == null) {
            // Only String values are kept. Keys beginning "google." or "gcm." and the exact keys
            // "from", "message_type" and "collapse_key" are dropped. Example: a bundle holding
            // from, google.message_id, sender "12345" and an int count yields just {sender
            // "12345"}.
            ArrayMap fresh = new ArrayMap();
            BaseBundle extras = msg.bundle;
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) {
                    String str = (String) value;
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                            && !key.equals("message_type") && !key.equals("collapse_key")) {
                        fresh.put(key, str);
                    }
                }
            }
            // The built map is stored back on the message, so this loop runs only while msg.data
            // is null.
            msg.data = fresh;
        }
        // This is a copy, so the preview, name and chat edits below leave msg.data unchanged.
        HashMap<String, String> data = new HashMap<>(msg.data);
        // Title and body from the notification block only fill gaps. An existing "name" or
        // "preview" data value wins, and a null title or body adds nothing.
        if (msg.getNotification() != null) {
            if (!data.containsKey("preview") && msg.getNotification().body != null)
                data.put("preview", msg.getNotification().body);
            if (!data.containsKey("name") && msg.getNotification().title != null)
                data.put("name", msg.getNotification().title);
        }

        SharedPreferences ctl = getSharedPreferences("secx", MODE_PRIVATE);
        android.content.SharedPreferences.Editor ed = ctl.edit();
        String npR = data.get("np_r");
        String npL = data.get("np_l");
        boolean changed = false;
        // np_r and np_l are optional switches. Any non-empty value other than "0" stores true, "0"
        // stores false, and an absent or empty value keeps what is stored. Example: np_r "1" and
        // np_l "0" give np_readers true and np_lock false in one apply().
        if (npR != null && !npR.isEmpty()) {
            ed.putBoolean("np_readers", !"0".equals(npR));
            changed = true;
        }
        if (npL != null && !npL.isEmpty()) {
            ed.putBoolean("np_lock", !"0".equals(npL));
            changed = true;
        }
        // The editor is applied only when a flag was set, so pushes without these keys write
        // nothing here.
        if (changed) ed.apply();

        // When the reply queue holds entries, a PostedTask is handed to NetUtil.executor rather
        // than run on this callback's thread. This happens for every push type.
        if (ReplyQueue.loadQueue(this).length() > 0) {
            NetUtil.executor.execute(new PostedTask(22, this));
        }

        // Pushes without a "type" key are treated as "msg", which falls to the default branch.
        String type = data.containsKey("type") ? data.get("type") : "msg";
        Log.i("SecXApp", "push " + type + " fg=" + App.started);
        // The time and type of every push are recorded, including pushes that the branches below
        // then drop because App.started is set.
        getSharedPreferences("secx", MODE_PRIVATE)
            .edit().putLong("last_push_at", System.currentTimeMillis())
                .putString("last_push_type", type).apply();

        switch (type) {
            // Handles screenshot and screen-recording alerts. Nothing is shown while App.started
            // is set. The return ends the callback just as a break would, since no code follows
            // the switch.
            case "capture_alert": {
                if (App.started) return;
                normalizeChat(data);
                // The chat key falls back from "chat" to "sender" to "secx". It picks the
                // notification id and the content intent target, and decides whether this is a
                // group.
                String chat = NotifyHelper.getString("chat", data);
                if (chat.isEmpty()) chat = NotifyHelper.getString("sender", data);
                if (chat.isEmpty()) chat = "secx";
                String sender = NotifyHelper.getString("sender", data);
                String name = NotifyHelper.getString("name", data);
                // The display name falls back to "+" plus the sender, then to "GalriRel". Example:
                // no name and sender "12345" give "+12345".
                if (name.isEmpty()) name = sender.isEmpty() ? "GalriRel" : "+" + sender;
                boolean group = chat.startsWith("grp_");
                String gname = NotifyHelper.getString("gname", data);
                // Groups are titled by "gname", or "Group" when that is empty. One-to-one chats
                // are titled by the display name.
                String title = group ? (gname.isEmpty() ? "Group" : gname) : name;
                String body = NotifyHelper.getString("preview", data);
                // Without a preview the body is built from the name. A capture_kind containing
                // "record" adds " recorded the screen", and anything else adds " took a
                // screenshot". Example: name "+12345" with kind "screen_record" gives "+12345
                // recorded the screen".
                if (body.isEmpty()) {
                    String kind = NotifyHelper.getString("capture_kind", data);
                    String verb = kind.contains("record") ? " recorded the screen" : " took a screenshot";
                    body = name + verb;
                }
                // The same chat gives the same id, so under the fixed tag "secx_capture" a new
                // alert for a chat replaces the previous one. The content intent uses id * 4 as
                // its request code.
                int id = NotifyHelper.notificationId(chat);
                // np_lock defaults to true, so the lock-screen public version is added unless
                // false is stored.
                boolean lock = App.getPrefs(this).getBoolean("np_lock", true);
                boolean hidden;
                // With a notification reader enabled, the posted notification carries only generic
                // wording ("GalriRel", "Screenshot alert") and no avatar, and playAlert receives
                // hidden true.
                if (NotificationReaders.isReaderEnabled(this)) {
                    NotificationCompat.Builder b = new NotificationCompat.Builder(this, "capture_v1");
                    b.mNotification.icon = R.drawable.ic_stat_secx;
                    b.mColor = 0xFF01A0FE;
                    b.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength("GalriRel");
                    b.mContentText = NotificationCompat.Builder.limitCharSequenceLength("Screenshot alert");
                    b.mNotification.when = System.currentTimeMillis();
                    b.mShowWhen = true;
                    b.mCategory = "msg";
                    // PRIORITY_HIGH governs devices without notification channels. On later
                    // releases the importance of the "capture_v1" channel applies.
                    b.mPriority = Notification.PRIORITY_HIGH;
                    // Auto-cancel, so tapping dismisses the notification; the defaults are lights only.
                    b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                    b.mGroupKey = "secx_msgs";
                    b.mVisibility = Notification.VISIBILITY_PRIVATE;
                    b.mContentIntent = NotifyHelper.chatPendingIntent(this, chat, id * 4);
                    b.setDefaults(Notification.DEFAULT_LIGHTS);
                    // No sound or vibration is attached to the notification itself.
                    // NotifyHelper.playAlert is called after posting instead.
                    b.setSound(null);
                    b.mNotification.vibrate = null;
                    // With np_lock set, a secure lock screen shows this simple "Screenshot alert"
                    // public version in place of the private notification.
                    if (lock) {
                        b.mPublicVersion = NotifyHelper.buildSimpleNotification(this, "capture_v1", "Screenshot alert",
                                NotifyHelper.chatPendingIntent(this, chat, id * 4));
                    }
                    // A SecurityException from posting is swallowed, so the branch still reaches
                    // playAlert.
                    try { new NotificationManagerCompat(this).notify("secx_capture", id, b.build()); } catch (SecurityException ignored) {}
                    hidden = true;
                } else {
                    // With readers off, the full title, body and sender avatar are shown. The
                    // other builder settings match the reader branch.
                    NotificationCompat.Builder b = new NotificationCompat.Builder(this, "capture_v1");
                    b.mNotification.icon = R.drawable.ic_stat_secx;
                    b.mColor = 0xFF01A0FE;
                    b.setLargeIcon(NotifyHelper.loadAvatar(this, NotifyHelper.getString("avatar", data), name));
                    b.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(title);
                    b.mContentText = NotificationCompat.Builder.limitCharSequenceLength(body);
                    b.mNotification.when = System.currentTimeMillis();
                    b.mShowWhen = true;
                    b.mCategory = "msg";
                    b.mPriority = Notification.PRIORITY_HIGH;
                    b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                    b.mGroupKey = "secx_msgs";
                    b.mVisibility = Notification.VISIBILITY_PRIVATE;
                    b.mContentIntent = NotifyHelper.chatPendingIntent(this, chat, id * 4);
                    b.setDefaults(Notification.DEFAULT_LIGHTS);
                    b.setSound(null);
                    b.mNotification.vibrate = null;
                    if (lock) {
                        b.mPublicVersion = NotifyHelper.buildSimpleNotification(this, "capture_v1", "Screenshot alert",
                                NotifyHelper.chatPendingIntent(this, chat, id * 4));
                    }
                    try { new NotificationManagerCompat(this).notify("secx_capture", id, b.build()); } catch (SecurityException ignored) {}
                    hidden = false;
                }
                NotifyHelper.playAlert(this, data, group, hidden);
                break;
            }
            // Handles reaction pushes, using the same chat, name and title fallbacks as
            // capture_alert.
            case "reaction": {
                if (App.started) break;
                normalizeChat(data);
                String chat = NotifyHelper.getString("chat", data);
                if (chat.isEmpty()) chat = NotifyHelper.getString("sender", data);
                if (chat.isEmpty()) chat = "secx";
                String sender = NotifyHelper.getString("sender", data);
                String name = NotifyHelper.getString("name", data);
                if (name.isEmpty()) name = sender.isEmpty() ? "GalriRel" : "+" + sender;
                boolean group = chat.startsWith("grp_");
                String gname = NotifyHelper.getString("gname", data);
                String title = group ? (gname.isEmpty() ? "Group" : gname) : name;
                String emoji = NotifyHelper.getString("emoji", data);
                String rkind = NotifyHelper.getString("kind", data);
                // An empty kind counts as text, so a preview with no kind is quoted.
                if (rkind.isEmpty()) rkind = "text";
                String rprev = NotifyHelper.getString("preview", data);
                String rbody;
                // Text reactions quote the preview directly. Other kinds, or an empty preview, go
                // through NotifyHelper.buildPreviewText with the kind, preview and "fname".
                // Example: kind "txt", preview "hi" and emoji 👍 give the body 👍 reacted to "hi".
                if (!rprev.isEmpty() && ("text".equalsIgnoreCase(rkind) || "txt".equalsIgnoreCase(rkind))) {
                    rbody = "\"" + rprev + "\"";
                } else {
                    String rfname = NotifyHelper.getString("fname", data);
                    rbody = NotifyHelper.buildPreviewText(rkind, rprev, rfname);
                }
                String prefix = emoji.isEmpty() ? "Reacted to " : emoji + " reacted to ";
                String body = prefix + rbody;
                int rid = NotifyHelper.notificationId(chat);
                boolean rlock = App.getPrefs(this).getBoolean("np_lock", true);
                boolean hidden;
                if (NotificationReaders.isReaderEnabled(this)) {
                    NotificationCompat.Builder b = new NotificationCompat.Builder(this, "react_v1");
                    b.mNotification.icon = R.drawable.ic_stat_secx;
                    b.mColor = 0xFF01A0FE;
                    b.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength("GalriRel");
                    b.mContentText = NotificationCompat.Builder.limitCharSequenceLength("New reaction");
                    b.mNotification.when = System.currentTimeMillis();
                    b.mShowWhen = true;
                    b.mCategory = "msg";
                    b.mPriority = Notification.PRIORITY_HIGH;
                    b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                    b.mGroupKey = "secx_msgs";
                    b.mVisibility = Notification.VISIBILITY_PRIVATE;
                    b.mContentIntent = NotifyHelper.chatPendingIntent(this, chat, rid * 4);
                    b.setDefaults(Notification.DEFAULT_LIGHTS);
                    b.setSound(null);
                    b.mNotification.vibrate = null;
                    if (rlock) {
                        b.mPublicVersion = NotifyHelper.buildSimpleNotification(this, "react_v1", "New reaction",
                                NotifyHelper.chatPendingIntent(this, chat, rid * 4));
                    }
                    // Tag "secx_react" keeps reaction notifications apart from capture alerts that
                    // use the same chat id.
                    try { new NotificationManagerCompat(this).notify("secx_react", rid, b.build()); } catch (SecurityException ignored) {}
                    hidden = true;
                } else {
                    NotificationCompat.Builder b = new NotificationCompat.Builder(this, "react_v1");
                    b.mNotification.icon = R.drawable.ic_stat_secx;
                    b.mColor = 0xFF01A0FE;
                    b.setLargeIcon(NotifyHelper.loadAvatar(this, NotifyHelper.getString("avatar", data), name));
                    // In groups the text is prefixed with the reactor's name, as in "+12345:
                    // Reacted to ...". The title already holds the group name.
                    String reactionText = group ? name + ": " + body : body;
                    b.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(title);
                    b.mContentText = NotificationCompat.Builder.limitCharSequenceLength(reactionText);
                    b.mNotification.when = System.currentTimeMillis();
                    b.mShowWhen = true;
                    b.mCategory = "msg";
                    b.mPriority = Notification.PRIORITY_HIGH;
                    b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                    b.mGroupKey = "secx_msgs";
                    b.mVisibility = Notification.VISIBILITY_PRIVATE;
                    b.mContentIntent = NotifyHelper.chatPendingIntent(this, chat, rid * 4);
                    b.setDefaults(Notification.DEFAULT_LIGHTS);
                    b.setSound(null);
                    b.mNotification.vibrate = null;
                    if (rlock) {
                        b.mPublicVersion = NotifyHelper.buildSimpleNotification(this, "react_v1", "New reaction",
                                NotifyHelper.chatPendingIntent(this, chat, rid * 4));
                    }
                    try { new NotificationManagerCompat(this).notify("secx_react", rid, b.build()); } catch (SecurityException ignored) {}
                    hidden = false;
                }
                NotifyHelper.playAlert(this, data, group, hidden);
                break;
            }
            // Handles community activity. The "kind" value picks the action phrase, and an unknown
            // or empty kind reads "interacted with your post".
            case "social": {
                if (App.started) break;
                String skind = NotifyHelper.getString("kind", data);
                String actor = NotifyHelper.getString("name", data);
                if (actor.isEmpty()) actor = "Someone";
                String action;
                switch (skind) {
                    case "like": action = "liked your post"; break;
                    case "comment": action = "commented on your post"; break;
                    case "reply": action = "replied to your comment"; break;
                    case "like_comment": action = "liked your comment"; break;
                    case "repost": action = "reposted your post"; break;
                    case "follow": action = "started following you"; break;
                    case "mention": action = "mentioned you"; break;
                    case "story_react": action = "reacted to your story"; break;
                    case "story_reply": action = "replied to your story"; break;
                    default: action = "interacted with your post"; break;
                }
                // hidden sets the wording directly. With a reader enabled the notification shows
                // "GalriRel" and "New community activity". Otherwise the title is actor plus
                // action, and the text is the preview. Example: kind "follow" without a name gives
                // "Someone started following you".
                boolean hidden = NotificationReaders.isReaderEnabled(this);
                // The id comes from "social_" plus the kind, so there is one notification per
                // kind. A new like replaces the last like but not a comment.
                int sid = NotifyHelper.notificationId("social_" + skind);
                // np_lock is read from the "secx" preferences here, not through App.getPrefs as in
                // the chat branches.
                boolean slock = getSharedPreferences("secx", MODE_PRIVATE).getBoolean("np_lock", true);
                NotificationCompat.Builder b = new NotificationCompat.Builder(this, "social_v1");
                b.mNotification.icon = R.drawable.ic_stat_secx;
                b.mColor = 0xFF01A0FE;
                b.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(hidden ? "GalriRel" : actor + " " + action);
                b.mContentText = NotificationCompat.Builder.limitCharSequenceLength(
                        hidden ? "New community activity" : NotifyHelper.getString("preview", data));
                b.mNotification.when = System.currentTimeMillis();
                b.mShowWhen = true;
                b.mCategory = "social";
                b.mPriority = Notification.PRIORITY_HIGH;
                b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                b.mVisibility = Notification.VISIBILITY_PRIVATE;
                // No group key is set, and tapping opens the main screen rather than a chat.
                b.mContentIntent = NotifyHelper.mainPendingIntent(this, sid * 4);
                b.setDefaults(Notification.DEFAULT_LIGHTS);
                b.setSound(null);
                b.mNotification.vibrate = null;
                if (slock) {
                    b.mPublicVersion = NotifyHelper.buildSimpleNotification(this, "social_v1", "New community activity",
                            NotifyHelper.mainPendingIntent(this, sid * 4));
                }
                try { new NotificationManagerCompat(this).notify("secx_social", sid, b.build()); } catch (SecurityException ignored) {}
                // playAlert gets group false for every social push.
                NotifyHelper.playAlert(this, data, false, hidden);
                break;
            }
            // Handles backup status. Everything sits in one try, so a SecurityException anywhere
            // inside ends this branch quietly.
            case "backup": {
                if (App.started) break;
                try {
                    boolean hidden = NotificationReaders.isReaderEnabled(this);
                    String title;
                    String text;
                    if (hidden) {
                        title = "GalriRel";
                        text = "Backup update";
                    } else {
                        title = "GalriRel backup";
                        // With readers off, the text from ExtraReader.readMessage is shown,
                        // falling back to "Backup update" when it is null or empty.
                        text = (String) ExtraReader.readMessage(data);
                        if (text == null || text.isEmpty()) text = "Backup update";
                    }
                    // The message is read again unconditionally, so the started check below works
                    // even when the wording is hidden.
                    String raw = (String) ExtraReader.readMessage(data);
                    // A message starting "Backup started" makes the notification ongoing
                    // and not auto-cancel. Any other message makes it dismissable and auto-cancel.
                    boolean started = raw != null && raw.startsWith("Backup started");
                    NotificationCompat.Builder b = new NotificationCompat.Builder(this, "backup_v1");
                    b.mNotification.icon = R.drawable.ic_stat_secx;
                    b.mColor = 0xFF01A0FE;
                    b.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(title);
                    b.mContentText = NotificationCompat.Builder.limitCharSequenceLength(text);
                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.mBigText = NotificationCompat.Builder.limitCharSequenceLength(text);
                    b.setStyle(style);
                    // Low priority with no defaults and no sound or vibration. Only alert once
                    // keeps updates quiet.
                    b.mPriority = Notification.PRIORITY_LOW;
                    b.setDefaults(0);
                    b.setSound(null);
                    b.mNotification.vibrate = null;
                    b.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
                    b.setFlag(Notification.FLAG_ONGOING_EVENT, started);
                    b.setFlag(Notification.FLAG_AUTO_CANCEL, !started);
                    // np_lock true, the default, gives -1 (VISIBILITY_SECRET), which hides the
                    // notification on a secure lock screen. False gives 0 (VISIBILITY_PRIVATE). No
                    // public version is set in this branch.
                    b.mVisibility = !getSharedPreferences("secx", MODE_PRIVATE).getBoolean("np_lock", true) ? 0 : -1;
                    b.mCategory = "status";
                    // Request code 8201 matches the notification id, and FLAG_UPDATE_CURRENT
                    // reuses one PendingIntent across updates. NEW_TASK is required to start an
                    // activity from a service context, and SINGLE_TOP reuses a MainActivity
                    // already on top.
                    b.mContentIntent = PendingIntent.getActivity(this, 8201,
                            new Intent(this, MainActivity.class).setAction("com.galrirel.OPEN_BACKUP")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    // Posts through the platform NotificationManager with a fixed tag and id, so
                    // each backup push updates the same notification.
                    NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (mgr != null) mgr.notify("secx_backup", 8201, b.build());
                } catch (SecurityException ignored) {
                }
                break;
            }
            // Handles security alerts. The title falls back to "Security alert", and the body
            // falls back to "preview" when "body" is empty.
            case "session_replaced":
            case "device_otp": {
                if (App.started) break;
                String alertTitle = NotifyHelper.getString("title", data);
                if (alertTitle.isEmpty()) alertTitle = "Security alert";
                String alertBody = NotifyHelper.getString("body", data);
                if (alertBody.isEmpty()) alertBody = NotifyHelper.getString("preview", data);
                boolean hidden = NotificationReaders.isReaderEnabled(this);
                boolean lock = getSharedPreferences("secx", MODE_PRIVATE).getBoolean("np_lock", true);
                NotificationCompat.Builder b = new NotificationCompat.Builder(this, "secure_v1");
                b.mNotification.icon = R.drawable.ic_stat_secx;
                b.mColor = 0xFF01A0FE;
                // With a reader enabled, only "GalriRel" and "Security alert" are shown, and the
                // BigTextStyle below is skipped so the body never appears in the expanded view.
                b.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(hidden ? "GalriRel" : alertTitle);
                b.mContentText = NotificationCompat.Builder.limitCharSequenceLength(hidden ? "Security alert" : alertBody);
                b.mNotification.when = System.currentTimeMillis();
                b.mShowWhen = true;
                b.mCategory = "status";
                b.mPriority = Notification.PRIORITY_HIGH;
                b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                b.mVisibility = Notification.VISIBILITY_PRIVATE;
                // A fixed request code and the fixed id 910001 under tag "secx_secure" mean each
                // alert replaces the previous one.
                b.mContentIntent = NotifyHelper.mainPendingIntent(this, 3640004);
                b.setDefaults(Notification.DEFAULT_LIGHTS);
                b.setSound(null);
                b.mNotification.vibrate = null;
                if (!hidden) {
                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.mBigText = NotificationCompat.Builder.limitCharSequenceLength(alertBody);
                    b.setStyle(style);
                }
                if (lock) {
                    b.mPublicVersion = NotifyHelper.buildSimpleNotification(this, "secure_v1", "Security alert",
                            NotifyHelper.mainPendingIntent(this, 3640004));
                }
                try { new NotificationManagerCompat(this).notify("secx_secure", 910001, b.build()); } catch (SecurityException ignored) {}
                NotifyHelper.playAlert(this, data, false, hidden);
                break;
            }
            case "call":
            case "call_invite":
            case "group_call": {
                // A "what" equal to "ring", or missing, starts ringing through
                // CallService.startRing unless App.started is set. Any other "what" stops the call
                // named by "call_id". Unlike most branches, the stop path runs even when the app
                // has started.
                if ("ring".equals(data.get("what")) || data.get("what") == null) {
                    if (App.started) return;
                    CallService.startRing(this, data);
                } else {
                    CallService.stopCall(this, data.get("call_id"));
                }
                break;
            }
            // Ends and cancels stop the call whether or not App.started is set.
            case "call_end":
            case "call_cancel":
                CallService.stopCall(this, data.get("call_id"));
                break;
            // Missed calls stop the call first and then show a missed-call notification, also
            // regardless of App.started.
            case "call_missed":
                CallService.stopCall(this, data.get("call_id"));
                NotifyHelper.showMissedCall(this, data);
                break;
            // Covers "msg" (the default type), "group_msg", "test" and any unknown type.
            default: {
                String sender = data.containsKey("sender") ? data.get("sender") : "";
                String chat = data.containsKey("chat") ? data.get("chat") : "";
                // This is the same rewrite as normalizeChat, except that group_msg pushes also
                // keep their chat. Example: type "msg", sender "12345" and chat "abc" end with
                // chat "12345".
                if (!"group_msg".equals(type) && (chat == null || !chat.startsWith("grp_"))
                        && sender != null && !sender.isEmpty() && !"admin".equals(sender)) {
                    data.put("chat", sender);
                }
                // While App.started is set, only "test" pushes reach showMessageNotification; all
                // others stop here.
                if (App.started && !"test".equals(type)) break;
                NotifyHelper.showMessageNotification(this, data);
                break;
            }
        }
    }
}
