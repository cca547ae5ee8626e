// Stand-in for androidx.core.view.WindowInsetsCompat over the framework WindowInsets: mImpl.getInsets(typeMask)
// with the compat type bits that the app passes (1 status bars, 2 navigation bars, 8 IME, 128 display cutout); CONSUMED.
package viewcompat;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import graphicscompat.Insets;

public final class WindowInsetsCompat {
    public static final WindowInsetsCompat CONSUMED =
            new WindowInsetsCompat(Build.VERSION.SDK_INT >= 30 ? WindowInsets.CONSUMED : null);

    public final Impl mImpl;

    public WindowInsetsCompat(WindowInsets insets) {
        mImpl = new Impl(insets);
    }

    /** The framework insets, or null for CONSUMED below API 30. */
    public final WindowInsets toWindowInsets() {
        return mImpl.insets;
    }

    public static final class Impl {
        public final WindowInsets insets;

        public Impl(WindowInsets insets) {
            this.insets = insets;
        }

        public final Insets getInsets(int typeMask) {
            if (insets == null) return Insets.NONE;
            if (Build.VERSION.SDK_INT >= 30) {
                int platform = 0;
                if ((typeMask & 1) != 0) platform |= WindowInsets.Type.statusBars();
                if ((typeMask & 2) != 0) platform |= WindowInsets.Type.navigationBars();
                if ((typeMask & 8) != 0) platform |= WindowInsets.Type.ime();
                if ((typeMask & 128) != 0) platform |= WindowInsets.Type.displayCutout();
                android.graphics.Insets i = insets.getInsets(platform);
                return new Insets(i.left, i.top, i.right, i.bottom);
            }
            // Before API 30 the parts come from the system-window and stable insets: a bottom larger than the
            // stable bottom is the IME.
            int l = 0, t = 0, r = 0, b = 0;
            int sysBottom = insets.getSystemWindowInsetBottom();
            int stableBottom = insets.getStableInsetBottom();
            if ((typeMask & 1) != 0) t = Math.max(t, insets.getSystemWindowInsetTop());
            if ((typeMask & 2) != 0) {
                l = Math.max(l, insets.getSystemWindowInsetLeft());
                r = Math.max(r, insets.getSystemWindowInsetRight());
                b = Math.max(b, Math.min(sysBottom, stableBottom));
            }
            if ((typeMask & 8) != 0 && sysBottom > stableBottom) b = Math.max(b, sysBottom);
            if ((typeMask & 128) != 0 && Build.VERSION.SDK_INT >= 28) {
                DisplayCutout c = insets.getDisplayCutout();
                if (c != null) {
                    l = Math.max(l, c.getSafeInsetLeft());
                    t = Math.max(t, c.getSafeInsetTop());
                    r = Math.max(r, c.getSafeInsetRight());
                    b = Math.max(b, c.getSafeInsetBottom());
                }
            }
            return new Insets(l, t, r, b);
        }
    }
}
