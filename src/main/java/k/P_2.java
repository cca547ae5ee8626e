package k;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

/** API 26 helper for ShortcutManager calls. */
public final class P_2 {
    private P_2() {
    }

    /** Asks the launcher to pin the shortcut; no result callback. */
    public static boolean i(ShortcutManager sm, ShortcutInfo info) {
        return sm.requestPinShortcut(info, null);
    }
}
