// Stand-in for androidx.core.app.NotificationCompat.MessagingStyle.Message: text, timestamp, sender (null = the
// style's user), and the data mime type and Uri of an attached image.
package q;

import android.app.Notification;
import android.net.Uri;
import android.os.Build;

public class Message {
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
