// Stand-in for androidx.core.splashscreen.SplashScreenViewProvider: getView() = the splash view, hide() = remove().
package splash;

import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike the library provider, this has no icon view or icon animation timing getters.
 */
public final class SplashView {
    public final View view;

    public SplashView(View view) {
        this.view = view;
    }

    public final View getView() {
        return view;
    }

    public final void hide() {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
