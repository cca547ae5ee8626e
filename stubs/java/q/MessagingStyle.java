// Stand-in for androidx.core.app.NotificationCompat.MessagingStyle(Person user); mIsGroupConversation null = not set.
package q;

import android.app.Notification;
import android.os.Build;

import java.util.ArrayList;

public class MessagingStyle extends Style {
    final Person user;
    final ArrayList<Message> messages = new ArrayList<>();
    public CharSequence mConversationTitle;
    public Boolean mIsGroupConversation;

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
}
