package app.bridge;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

/**
 * Diagnostics lines, and the checks and settings screens for battery optimisation, full-screen
 * call notifications and OEM autostart.
 */
public final class DiagnosticsLogger {
    /** OEM screens where the user allows an app to start in the background. */
    private static final String[][] AUTOSTART_COMPONENTS = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"},
    };

    private DiagnosticsLogger() {}

    /** Writes a diagnostics line to logcat. */
    public static void log(Context context, String line) {
        Log.i("TalklyDiag", line);
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Throwable t) {
            return false;
        }
    }

    /** From API 34 the user may revoke full-screen intents; before that they are always allowed. */
    public static boolean canUseFullScreenIntent(Context context) {
        if (Build.VERSION.SDK_INT < 34) {
            return true;
        }
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return nm == null || nm.canUseFullScreenIntent();
        } catch (Throwable t) {
            return true;
        }
    }

    /** The first OEM autostart screen installed on this device; null when there is none. */
    public static Intent autostartIntent(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String[] component : AUTOSTART_COMPONENTS) {
            Intent intent = new Intent().setComponent(new ComponentName(component[0], component[1]))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    return intent;
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /** Opens the request to exempt the app from battery optimisation. */
    public static void writeReport(Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:" + activity.getPackageName())));
        } catch (Throwable t) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Throwable ignored) {}
        }
    }

    /** Opens the full-screen-notification setting (API 34+), else the app's notification settings. */
    public static void dumpStatus(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                        .setData(Uri.parse("package:" + activity.getPackageName())));
            } else {
                activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
            }
        } catch (Throwable t) {
            openAppDetails(activity);
        }
    }

    /** Opens the OEM autostart screen, or the app's details when the device has none. */
    public static void flushLogs(Activity activity) {
        Intent intent = autostartIntent(activity);
        if (intent == null) {
            openAppDetails(activity);
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (Throwable t) {
            openAppDetails(activity);
        }
    }

    private static void openAppDetails(Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:" + activity.getPackageName())));
        } catch (Throwable ignored) {}
    }
}
