// Stand-in for androidx.core.app.NotificationCompat.Style: the base of the styles NotificationBuilder.setStyle takes;
// each one puts itself on the framework Notification.Builder when the notification is built.
package q;

import android.app.Notification;

public abstract class Style {
    abstract void apply(Notification.Builder builder);
}
