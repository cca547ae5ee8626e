// Stand-in for androidx.core.view.WindowCompat.setDecorFitsSystemWindows.
package viewcompat;

import android.os.Build;
import android.view.View;
import android.view.Window;

public final class EdgeToEdge {
    private EdgeToEdge() {}

    public static void setDecorFits(Window window, boolean decorFitsSystemWindows) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(decorFitsSystemWindows);
            return;
        }
        View decor = window.getDecorView();
        // Below API 30 this stub leaves SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN untouched, while androidx
        // toggles it as well.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        int vis = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(decorFitsSystemWindows ? vis & ~flags : vis | flags);
    }
}
