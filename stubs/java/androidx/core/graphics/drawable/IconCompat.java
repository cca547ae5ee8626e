// Stand-in for androidx.core.graphics.drawable.IconCompat, bitmap icons only; toIcon() gives the
// framework Icon.
package androidx.core.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

public class IconCompat {
    private final Bitmap bitmap;

    private IconCompat(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static IconCompat createWithBitmap(Bitmap bitmap) {
        // Accepts a null bitmap, while the library rejects one.
        return new IconCompat(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Icon toIcon() {
        return bitmap == null ? null : Icon.createWithBitmap(bitmap);
    }
}
