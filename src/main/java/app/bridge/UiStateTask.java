/*
 * Applies a boolean from JsBridge. Action 0 stores it in MainActivity.forceSecure and reapplies
 * screen security. Any other action compares it with the activity's loadFailed flag; only on a
 * change does it store it, reapply the default theme and reschedule themeRefresh.
 */
package app.bridge;

import com.galrirel.app.MainActivity;

/** Runs one of several screen/theme/UI state changes, chosen by the action number. */
public final class UiStateTask implements Runnable {
    public final int action;
    public final JsBridge host;
    public final boolean argument;

    public UiStateTask(JsBridge host, boolean argument, int action) {
        this.action = action;
        this.host = host;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                this.host.getClass();
                MainActivity.forceSecure = this.argument;
                MainActivity.applyScreenSecurity(this.host.activity);
                return;
            }
            default: {
                MainActivity a = this.host.activity;
                boolean darkMode = this.argument;
                if (darkMode != a.loadFailed) {
                    a.loadFailed = darkMode;
                    a.applyDefaultTheme();
                    // Removing before posting leaves at most one pending themeRefresh, so quick
                    // toggles collapse into one refresh 200 ms after the last change.
                    a.uiHandler.removeCallbacks(a.themeRefresh);
                    a.uiHandler.postDelayed(a.themeRefresh, 200L);
                }
            }
        }
    }
}
