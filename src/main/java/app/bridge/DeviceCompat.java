/*
 * Forwards to newer platform APIs in static one-line methods: RoleManager assistant-role
 * availability, holding and request intent; WindowInsets.Builder creation; and turning off status
 * and navigation bar contrast enforcement. None of the methods checks the Android version. These
 * APIs don't exist before API 29, so callers need a Build.VERSION check before calling.
 */
package app.bridge;

import android.content.Intent;
import android.view.Window;
import android.view.WindowInsets;

/** Calls to platform APIs of newer Android versions. */
public abstract class DeviceCompat {

    public static boolean isAssistantRoleAvailable(android.app.role.RoleManager roleManager) {
        return roleManager.isRoleAvailable(android.app.role.RoleManager.ROLE_ASSISTANT);
    }

    public static boolean isAssistantRoleHeld(android.app.role.RoleManager roleManager) {
        return roleManager.isRoleHeld(android.app.role.RoleManager.ROLE_ASSISTANT);
    }

    public static Intent createAssistantRoleIntent(android.app.role.RoleManager roleManager) {
        return roleManager.createRequestRoleIntent(android.app.role.RoleManager.ROLE_ASSISTANT);
    }

    public static WindowInsets.Builder createWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static void disableStatusBarContrast(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    public static void disableNavigationBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
