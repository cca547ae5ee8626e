package util;

import android.app.Activity;

/** Shows an activity over the lock screen and wakes the screen for it (API 27 and up). */
public final class LockScreenHelper {
    private LockScreenHelper() {}

    public static void showOverLockScreen(Activity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(Activity activity) {
        activity.setTurnScreenOn(true);
    }
}
