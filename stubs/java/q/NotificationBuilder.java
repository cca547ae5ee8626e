// Stand-in for androidx.core.app.NotificationCompat.Builder(Context, channel id), with the library's field and
// method names. build() makes a real android.app.Notification through the framework Notification.Builder.
package q;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;

public class NotificationBuilder {
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    final Context context;
    final String channelId;
    final ArrayList<Action> actions = new ArrayList<>();
    Bitmap largeIcon;
    Style style;

    public Notification mNotification = new Notification();
    public CharSequence mContentTitle;
    public CharSequence mContentText;
    public PendingIntent mContentIntent;
    public int mColor;
    public int mPriority;
    public boolean mShowWhen = true;
    public int mNumber;
    public int mProgressMax;
    public int mProgress;
    public boolean mProgressIndeterminate;
    public String mGroupKey;
    public String mCategory;
    public int mVisibility;
    public Notification mPublicVersion;
    public long mTimeout;
    public boolean mSilent;

    @SuppressWarnings("deprecation")
    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        mNotification.when = System.currentTimeMillis();
        mNotification.audioStreamType = -1;
    }

    public static CharSequence limitCharSequenceLength(CharSequence cs) {
        if (cs == null) return null;
        if (cs.length() > MAX_CHARSEQUENCE_LENGTH) cs = cs.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        return cs;
    }

    public NotificationBuilder setFlag(int flag, boolean value) {
        if (value) mNotification.flags |= flag;
        else mNotification.flags &= ~flag;
        return this;
    }

    public NotificationBuilder setDefaults(int defaults) {
        mNotification.defaults = defaults;
        if ((defaults & Notification.DEFAULT_LIGHTS) != 0) mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
        return this;
    }

    @SuppressWarnings("deprecation")
    public NotificationBuilder setSound(Uri sound) {
        mNotification.sound = sound;
        mNotification.audioStreamType = -1;
        mNotification.audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        return this;
    }

    public NotificationBuilder setLargeIcon(Bitmap icon) {
        largeIcon = icon;
        return this;
    }

    public NotificationBuilder setStyle(Style s) {
        style = s;
        return this;
    }

    public NotificationBuilder addAction(Action action) {
        if (action != null) actions.add(action);
        return this;
    }

    public NotificationBuilder addAction(int icon, CharSequence title, PendingIntent intent) {
        actions.add(new Action(icon, limitCharSequenceLength(title), intent, null, true, 0, true, false));
        return this;
    }

    @SuppressWarnings("deprecation")
    public Notification build() {
        Notification.Builder nb = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        nb.setWhen(mNotification.when)
                .setShowWhen(mShowWhen)
                .setSmallIcon(mNotification.icon, mNotification.iconLevel)
                .setTicker(mNotification.tickerText)
                .setVibrate(mNotification.vibrate)
                .setLights(mNotification.ledARGB, mNotification.ledOnMS, mNotification.ledOffMS)
                .setOngoing((mNotification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((mNotification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((mNotification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(mNotification.defaults)
                .setContentTitle(mContentTitle)
                .setContentText(mContentText)
                .setContentIntent(mContentIntent)
                .setDeleteIntent(mNotification.deleteIntent)
                .setLargeIcon(largeIcon)
                .setNumber(mNumber)
                .setProgress(mProgressMax, mProgress, mProgressIndeterminate)
                .setPriority(mPriority)
                .setCategory(mCategory)
                .setColor(mColor)
                .setVisibility(mVisibility)
                .setPublicVersion(mPublicVersion)
                .setGroup(mGroupKey)
                .setSound(mNotification.sound, mNotification.audioAttributes);
        if (Build.VERSION.SDK_INT >= 26) nb.setTimeoutAfter(mTimeout);
        for (Action action : actions) nb.addAction(action.toAndroidAction());
        if (mSilent) {
            // A silent notification makes no sound or vibration and, from API 26, alerts only through a group
            // summary (none is posted), as the library does it.
            nb.setVibrate(null);
            nb.setSound(null);
            nb.setDefaults(mNotification.defaults & ~Notification.DEFAULT_SOUND & ~Notification.DEFAULT_VIBRATE);
            if (Build.VERSION.SDK_INT >= 26) {
                if (TextUtils.isEmpty(mGroupKey)) nb.setGroup("silent");
                nb.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
            }
        }
        if (style != null) style.apply(nb);
        return nb.build();
    }
}
