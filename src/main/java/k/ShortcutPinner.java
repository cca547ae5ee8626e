package k;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

/** API 26 helper for ShortcutManager calls. */
public final class ShortcutPinner {
    private ShortcutPinner() {
    }

    /** Asks the launcher to pin the shortcut; no result callback. */
    public static boolean requestPinShortcut(ShortcutManager sm, ShortcutInfo info) {
        return sm.requestPinShortcut(info, null);
    }
}
