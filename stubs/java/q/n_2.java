// Stand-in for androidx.core.app.NotificationCompat.BigPictureStyle: d = the picture, b = the summary text,
// c = whether the summary text is set.
package q;

import android.app.Notification;
import android.graphics.Bitmap;

import androidx.core.graphics.drawable.IconCompat;

public class n_2 extends Style {
    public IconCompat d;
    public CharSequence b;
    public boolean c;

    public n_2() {}

    @Override
    void apply(Notification.Builder builder) {
        Notification.BigPictureStyle style = new Notification.BigPictureStyle();
        Bitmap picture = d == null ? null : d.getBitmap();
        style.bigPicture(picture);
        if (c) style.setSummaryText(b);
        builder.setStyle(style);
    }
}
