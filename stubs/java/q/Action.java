// Stand-in for androidx.core.app.NotificationCompat.Action: one notification action, turned into a framework
// Notification.Action when the notification is built.
package q;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

public class Action {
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
}
