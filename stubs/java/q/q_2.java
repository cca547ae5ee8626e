// Stand-in for androidx.core.app.NotificationCompat.Builder(Context, channel id), with the library's field names:
// B = the Notification it fills (icon, when, vibrate, sound, defaults, flags), e/f = title/text, g = content intent,
// v = color, k = priority, l = show when, j = number, o/p/q_3 = progress max/value/indeterminate, r = group,
// t = category, w = visibility, x = public version, z = timeout (ms), C = silent.
// d(cs) = limitCharSequenceLength, f(flag, on) = setFlag, e(int) = setDefaults, h(uri) = setSound,
// g(bitmap) = setLargeIcon, i(style) = setStyle, b(action) / a(icon, title, intent) = addAction, c() = build.
// c() builds a real android.app.Notification through the framework Notification.Builder.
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

public class q_2 {
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    final Context context;
    final String channelId;
    final ArrayList<k_2> actions = new ArrayList<>();
    Bitmap largeIcon;
    Style style;

    public Notification B = new Notification();
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public int v;
    public int k;
    public boolean l = true;
    public int j;
    public int o;
    public int p;
    public boolean q_3;
    public String r;
    public String t;
    public int w;
    public Notification x;
    public long z;
    public boolean C;

    @SuppressWarnings("deprecation")
    public q_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        B.when = System.currentTimeMillis();
        B.audioStreamType = -1;
    }

    public static CharSequence d(CharSequence cs) {
        if (cs == null) return null;
        if (cs.length() > MAX_CHARSEQUENCE_LENGTH) cs = cs.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        return cs;
    }

    public q_2 f(int flag, boolean value) {
        if (value) B.flags |= flag;
        else B.flags &= ~flag;
        return this;
    }

    public q_2 e(int defaults) {
        B.defaults = defaults;
        if ((defaults & Notification.DEFAULT_LIGHTS) != 0) B.flags |= Notification.FLAG_SHOW_LIGHTS;
        return this;
    }

    @SuppressWarnings("deprecation")
    public q_2 h(Uri sound) {
        B.sound = sound;
        B.audioStreamType = -1;
        B.audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        return this;
    }

    public q_2 g(Bitmap icon) {
        largeIcon = icon;
        return this;
    }

    public q_2 i(Style s) {
        style = s;
        return this;
    }

    public q_2 b(k_2 action) {
        if (action != null) actions.add(action);
        return this;
    }

    public q_2 a(int icon, CharSequence title, PendingIntent intent) {
        actions.add(new k_2(icon, d(title), intent, null, true, 0, true, false));
        return this;
    }

    @SuppressWarnings("deprecation")
    public Notification c() {
        Notification.Builder nb = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        nb.setWhen(B.when)
                .setShowWhen(l)
                .setSmallIcon(B.icon, B.iconLevel)
                .setTicker(B.tickerText)
                .setVibrate(B.vibrate)
                .setLights(B.ledARGB, B.ledOnMS, B.ledOffMS)
                .setOngoing((B.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((B.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((B.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(B.defaults)
                .setContentTitle(e)
                .setContentText(f)
                .setContentIntent(g)
                .setDeleteIntent(B.deleteIntent)
                .setLargeIcon(largeIcon)
                .setNumber(j)
                .setProgress(o, p, q_3)
                .setPriority(k)
                .setCategory(t)
                .setColor(v)
                .setVisibility(w)
                .setPublicVersion(x)
                .setGroup(r)
                .setSound(B.sound, B.audioAttributes);
        if (Build.VERSION.SDK_INT >= 26) nb.setTimeoutAfter(z);
        for (k_2 action : actions) nb.addAction(action.toAndroidAction());
        if (C) {
            // A silent notification makes no sound or vibration and, from API 26, alerts only through a group
            // summary (none is posted), as the library does it.
            nb.setVibrate(null);
            nb.setSound(null);
            nb.setDefaults(B.defaults & ~Notification.DEFAULT_SOUND & ~Notification.DEFAULT_VIBRATE);
            if (Build.VERSION.SDK_INT >= 26) {
                if (TextUtils.isEmpty(r)) nb.setGroup("silent");
                nb.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
            }
        }
        if (style != null) style.apply(nb);
        return nb.build();
    }
}
