// Stand-in for androidx.core.app.NotificationCompat.BigPictureStyle; the summary text shows only when
// mSummaryTextSet is true.
package q;

import android.app.Notification;
import android.graphics.Bitmap;

import androidx.core.graphics.drawable.IconCompat;

public class BigPictureStyle extends Style {
    public IconCompat mPictureIcon;
    public CharSequence mSummaryText;
    public boolean mSummaryTextSet;

    public BigPictureStyle() {}

    @Override
    void apply(Notification.Builder builder) {
        Notification.BigPictureStyle style = new Notification.BigPictureStyle();
        Bitmap picture = mPictureIcon == null ? null : mPictureIcon.getBitmap();
        style.bigPicture(picture);
        if (mSummaryTextSet) style.setSummaryText(mSummaryText);
        builder.setStyle(style);
    }
}
