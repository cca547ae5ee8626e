// Stand-in for androidx.core.splashscreen.SplashScreen.Impl31 (API 31+): the stand-in shows the same overlay
// splash as SplashController on every API level.
package splash;

import android.app.Activity;

public class SplashControllerV31 extends SplashController {
    public SplashControllerV31(Activity activity) {
        super(activity);
    }
}
