// Stand-in for androidx.core.app.NotificationCompat.MessagingStyle.Message: text, timestamp, sender (null = the
// style's user); e = data mime type, f = data Uri.
package q;

import android.app.Notification;
import android.net.Uri;
import android.os.Build;

public class B_2 {
    final CharSequence text;
    final long timestamp;
    final Y_2 person;
    public String e;
    public Uri f;

    public B_2(CharSequence text, long timestamp, Y_2 person) {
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
            m = new Notification.MessagingStyle.Message(text, timestamp, person == null ? null : person.a);
        }
        if (e != null) m.setData(e, f);
        return m;
    }
}
