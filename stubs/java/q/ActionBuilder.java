// Stand-in for androidx.core.app.NotificationCompat.Action.Builder(icon, title, intent).
package q;

import android.app.PendingIntent;

import java.util.ArrayList;

public class ActionBuilder {
    final int icon;
    final CharSequence title;
    final PendingIntent intent;
    public ArrayList<RemoteInput> mRemoteInputs;
    public int mSemanticAction;
    public boolean mAllowGeneratedReplies = true;
    public boolean mIsContextual;
    public boolean mShowsUserInterface = true;

    public ActionBuilder(int icon, CharSequence title, PendingIntent intent) {
        this.icon = icon;
        this.title = NotificationBuilder.limitCharSequenceLength(title);
        this.intent = intent;
    }

    public Action build() {
        return new Action(icon, title, intent, mRemoteInputs, mAllowGeneratedReplies, mSemanticAction, mShowsUserInterface, mIsContextual);
    }
}
