// Stand-in for androidx.core.app.NotificationCompat.BigTextStyle.
package q;

import android.app.Notification;

public class BigTextStyle extends Style {
    public CharSequence mBigText;

    public BigTextStyle() {}

    @Override
    void apply(Notification.Builder builder) {
        builder.setStyle(new Notification.BigTextStyle().bigText(mBigText));
    }
}
