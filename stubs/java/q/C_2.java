// Stand-in for androidx.core.app.NotificationCompat.MessagingStyle(Person user): g = conversation title,
// h = group conversation (null = not set), e(message) = addMessage.
package q;

import android.app.Notification;
import android.os.Build;

import java.util.ArrayList;

public class C_2 extends Style {
    final Y_2 user;
    final ArrayList<B_2> messages = new ArrayList<>();
    public CharSequence g;
    public Boolean h;

    public C_2(Y_2 user) {
        this.user = user;
    }

    public C_2 e(B_2 message) {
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
            style = new Notification.MessagingStyle(user.a);
        }
        boolean group = h != null ? h : g != null;
        if (Build.VERSION.SDK_INT >= 28 || group) style.setConversationTitle(g);
        if (Build.VERSION.SDK_INT >= 28) style.setGroupConversation(group);
        for (B_2 m : messages) style.addMessage(m.toAndroidMessage());
        builder.setStyle(style);
    }
}
