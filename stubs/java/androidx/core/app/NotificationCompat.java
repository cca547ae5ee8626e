// Stand-in for androidx.core.app.NotificationCompat: Builder(Context, channel id) with the library's field and method
// names, Action and its Builder, and the big-text, big-picture and messaging styles. Builder.build() makes a real
// android.app.Notification through the framework Notification.Builder; each style puts itself on that builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;

public final class NotificationCompat {
    private NotificationCompat() {}

    public static class Builder {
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
        public Builder(Context context, String channelId) {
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

        public Builder setFlag(int flag, boolean value) {
            if (value) mNotification.flags |= flag;
            else mNotification.flags &= ~flag;
            return this;
        }

        public Builder setDefaults(int defaults) {
            mNotification.defaults = defaults;
            if ((defaults & Notification.DEFAULT_LIGHTS) != 0) mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setSound(Uri sound) {
            mNotification.sound = sound;
            mNotification.audioStreamType = -1;
            mNotification.audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            return this;
        }

        /**
         * The bitmap is kept as given, while the library scales an oversized large icon down to
         * the system's large-icon size below API 27.
         */
        public Builder setLargeIcon(Bitmap icon) {
            largeIcon = icon;
            return this;
        }

        public Builder setStyle(Style s) {
            style = s;
            return this;
        }

        public Builder addAction(Action action) {
            if (action != null) actions.add(action);
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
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

    public static class Action {
        final int icon;
        final CharSequence title;
        final PendingIntent intent;
        final ArrayList<RemoteInput> remoteInputs;
        final boolean allowGeneratedReplies;
        final int semanticAction;
        final boolean showsUserInterface;
        final boolean contextual;

        Action(int icon, CharSequence title, PendingIntent intent, ArrayList<RemoteInput> remoteInputs,
            boolean allowGeneratedReplies, int semanticAction, boolean showsUserInterface, boolean contextual) {
            this.icon = icon;
            this.title = title;
            this.intent = intent;
            this.remoteInputs = remoteInputs;
            this.allowGeneratedReplies = allowGeneratedReplies;
            this.semanticAction = semanticAction;
            this.showsUserInterface = showsUserInterface;
            this.contextual = contextual;
        }

        @SuppressWarnings("deprecation")
        Notification.Action toAndroidAction() {
            Notification.Action.Builder b = new Notification.Action.Builder(icon, title, intent);
            if (remoteInputs != null) {
                for (RemoteInput in : remoteInputs) b.addRemoteInput(in.toAndroidRemoteInput());
            }
            Bundle extras = new Bundle();
            extras.putBoolean("android.support.allowGeneratedReplies", allowGeneratedReplies);
            extras.putInt("android.support.action.semanticAction", semanticAction);
            extras.putBoolean("android.support.action.showsUserInterface", showsUserInterface);
            b.addExtras(extras);
            b.setAllowGeneratedReplies(allowGeneratedReplies);
            if (Build.VERSION.SDK_INT >= 28) b.setSemanticAction(semanticAction);
            if (Build.VERSION.SDK_INT >= 29) b.setContextual(contextual);
            return b.build();
        }

        public static class Builder {
            final int icon;
            final CharSequence title;
            final PendingIntent intent;
            public ArrayList<RemoteInput> mRemoteInputs;
            public int mSemanticAction;
            public boolean mAllowGeneratedReplies = true;
            public boolean mIsContextual;
            public boolean mShowsUserInterface = true;

            public Builder(int icon, CharSequence title, PendingIntent intent) {
                this.icon = icon;
                this.title = NotificationCompat.Builder.limitCharSequenceLength(title);
                this.intent = intent;
            }

            /**
             * No check is made here, while the library throws NullPointerException when a
             * contextual action has no PendingIntent.
             */
            public Action build() {
                return new Action(icon, title, intent, mRemoteInputs, mAllowGeneratedReplies, mSemanticAction, mShowsUserInterface, mIsContextual);
            }
        }
    }

    public abstract static class Style {
        abstract void apply(Notification.Builder builder);
    }

    public static class BigTextStyle extends Style {
        public CharSequence mBigText;

        public BigTextStyle() {}

        @Override
        void apply(Notification.Builder builder) {
            builder.setStyle(new Notification.BigTextStyle().bigText(mBigText));
        }
    }

    public static class BigPictureStyle extends Style {
        public IconCompat mPictureIcon;
        public CharSequence mSummaryText;
        public boolean mSummaryTextSet;

        public BigPictureStyle() {}

        @Override
        void apply(Notification.Builder builder) {
            Notification.BigPictureStyle style = new Notification.BigPictureStyle();
            // getBitmap() is always used and the framework style always gets a bitmap, while the
            // library passes the icon itself on API 31 and up.
            Bitmap picture = mPictureIcon == null ? null : mPictureIcon.getBitmap();
            style.bigPicture(picture);
            if (mSummaryTextSet) style.setSummaryText(mSummaryText);
            builder.setStyle(style);
        }
    }

    public static class MessagingStyle extends Style {
        final Person user;
        final ArrayList<Message> messages = new ArrayList<>();
        public CharSequence mConversationTitle;
        public Boolean mIsGroupConversation;

        /**
         * Any user is accepted, while the library throws IllegalArgumentException when the user's
         * name is empty.
         */
        public MessagingStyle(Person user) {
            this.user = user;
        }

        public MessagingStyle addMessage(Message message) {
            if (message != null) {
                messages.add(message);
                // The library keeps the 25 newest messages.
                if (messages.size() > 25) messages.remove(0);
            }
            return this;
        }

        @Override
        @SuppressWarnings("deprecation")
        void apply(Notification.Builder builder) {
            Notification.MessagingStyle style;
            if (Build.VERSION.SDK_INT >= 28) {
                style = new Notification.MessagingStyle(user.toAndroidPerson());
            } else {
                style = new Notification.MessagingStyle(user.mName);
            }
            boolean group = mIsGroupConversation != null ? mIsGroupConversation : mConversationTitle != null;
            if (Build.VERSION.SDK_INT >= 28 || group) style.setConversationTitle(mConversationTitle);
            if (Build.VERSION.SDK_INT >= 28) style.setGroupConversation(group);
            for (Message m : messages) style.addMessage(m.toAndroidMessage());
            builder.setStyle(style);
        }

        public static class Message {
            final CharSequence text;
            final long timestamp;
            final Person person;
            public String mDataMimeType;
            public Uri mDataUri;

            public Message(CharSequence text, long timestamp, Person person) {
                this.text = text;
                this.timestamp = timestamp;
                this.person = person;
            }

            @SuppressWarnings("deprecation")
            Notification.MessagingStyle.Message toAndroidMessage() {
                Notification.MessagingStyle.Message m;
                if (Build.VERSION.SDK_INT >= 28) {
                    m = new Notification.MessagingStyle.Message(text, timestamp, person == null ? null : person.toAndroidPerson());
                } else {
                    m = new Notification.MessagingStyle.Message(text, timestamp, person == null ? null : person.mName);
                }
                if (mDataMimeType != null) m.setData(mDataMimeType, mDataUri);
                return m;
            }
        }
    }
}
