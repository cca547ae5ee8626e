package app.bridge;

import android.content.Context;
import android.content.pm.ShortcutInfo;

/** Builds the pinned home-screen shortcut for addHomeShortcut (ActionRunnable action 4). */
public final class ShortcutHelper {
    /** Shortcut id; a new pin request with the same id updates the existing shortcut. */
    public static final String SHORTCUT_ID = "home";

    /** Label source for shortLabel/longLabel, set by createBuilder. */
    public static CharSequence label;

    private ShortcutHelper() {
    }

    /** Nothing to set up before building. */
    public static void prepare() {
    }

    /** Starts the builder and takes the label from the app's own ApplicationInfo. */
    public static ShortcutInfo.Builder createBuilder(Context ctx) {
        CharSequence l = null;
        try {
            l = ctx.getPackageManager().getApplicationLabel(ctx.getApplicationInfo());
        } catch (Throwable ignored) {
        }
        label = (l == null || l.length() == 0) ? ctx.getPackageName() : l;
        return new ShortcutInfo.Builder(ctx, SHORTCUT_ID);
    }

    public static ShortcutInfo.Builder shortLabel(ShortcutInfo.Builder builder) {
        return builder.setShortLabel(label);
    }

    public static ShortcutInfo.Builder longLabel(ShortcutInfo.Builder builder) {
        return builder.setLongLabel(label);
    }
}
