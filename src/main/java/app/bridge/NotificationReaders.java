package app.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import com.galrirel.app.App;

import java.util.HashSet;

import org.json.JSONArray;

/**
 * Other apps holding notification access ("readers"). While one is enabled and the "np_readers"
 * pref is on (default on), notifications show fixed text instead of their content.
 */
public final class NotificationReaders {

    /** Packages found holding notification access at the last scan. */
    public static final HashSet<String> KNOWN = new HashSet<>();

    private NotificationReaders() {}

    /**
     * Packages of the enabled notification listeners other than this app, from the secure
     * setting "enabled_notification_listeners" (colon-separated component names).
     */
    private static HashSet<String> enabledPackages(Context ctx) {
        HashSet<String> out = new HashSet<>();
        String flat = Settings.Secure.getString(ctx.getContentResolver(), "enabled_notification_listeners");
        if (flat != null && !flat.isEmpty()) {
            for (String part : flat.split(":")) {
                ComponentName cn = ComponentName.unflattenFromString(part);
                if (cn != null && !cn.getPackageName().equals(ctx.getPackageName()))
                    out.add(cn.getPackageName());
            }
        }
        synchronized (KNOWN) {
            KNOWN.clear();
            KNOWN.addAll(out);
        }
        return out;
    }

    /** True when content must be hidden: "np_readers" is on and another app reads notifications. */
    public static boolean isReaderEnabled(Context ctx) {
        if (!App.getPrefs(ctx).getBoolean("np_readers", true)) return false;
        return !enabledPackages(ctx).isEmpty();
    }

    /** The enabled readers' package names as a JSON array string, e.g. ["com.example.watch"]. */
    public static String listNotificationPackagesJson(Context ctx) {
        JSONArray arr = new JSONArray();
        for (String pkg : enabledPackages(ctx)) arr.put(pkg);
        return arr.toString();
    }
}
