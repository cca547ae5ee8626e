// Stand-in for androidx.core.app.NotificationCompat.BigTextStyle: d = the big text.
package q;

import android.app.Notification;

public class o_2 extends Style {
    public CharSequence d;

    public o_2() {}

    @Override
    void apply(Notification.Builder builder) {
        builder.setStyle(new Notification.BigTextStyle().bigText(d));
    }
}
