// Compile-only stand-in for firebase-messaging ProxyNotificationPreferences (getPreference); no job reaches it.
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

public final class CallReminder {
    public static SharedPreferences getPreferences(Context context) {
        return null;
    }
}
