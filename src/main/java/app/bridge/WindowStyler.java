package app.bridge;

import android.view.Window;

/**
 * setNavigationBarDividerColor exists only from API 28, so calls need API 28 or later.
 */
public abstract class WindowStyler {
	// Clears the navigation bar divider color
	public static void clearNavigationDivider(Window w) { w.setNavigationBarDividerColor(0); }
}
