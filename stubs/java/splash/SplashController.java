// Stand-in for androidx.core.splashscreen.SplashScreen (its Impl): install(), setKeepOnScreenCondition,
// setOnExitAnimationListener. A plain overlay on the decor view stands for the splash; while the keep condition
// holds it stays, then the exit listener gets it (through the library's exit lambda, TaskRunnable kind 1).
package splash;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.dispatch.TaskRunnable;

import support.AnimatedItem;

public class SplashController {
    /** How often the keep condition is asked again while it holds. */
    public static final long POLL_MS = 50L;

    public final Activity activity;
    public ResultConsumer keepCondition;
    public Object exitListener;
    public SplashView splashView;
    public boolean exited;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable poll = new Runnable() {
        @Override
        public void run() {
            check();
        }
    };

    public SplashController(Activity activity) {
        this.activity = activity;
    }

    /** The library applies the post-splash theme here; the stand-in has no splash theme to apply. */
    public void install() {}

    public void setKeepCondition(ResultConsumer condition) {
        keepCondition = condition;
    }

    /** The first check runs once the current main-thread message (onCreate) is done. */
    public void setExitListener(Object listener) {
        exitListener = listener;
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    public void check() {
        if (exited || exitListener == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (splashView == null) {
            View overlay = new View(activity);
            Drawable bg = activity.getWindow().getDecorView().getBackground();
            if (bg != null && bg.getConstantState() != null) overlay.setBackground(bg.getConstantState().newDrawable());
            else overlay.setBackgroundColor(Color.WHITE);
            overlay.setClickable(true);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            splashView = new SplashView(overlay);
        }
        if (keepCondition != null && keepCondition.isCooldownActive()) {
            handler.postDelayed(poll, POLL_MS);
            return;
        }
        exited = true;
        new TaskRunnable(new AnimatedItem(splashView), 1, exitListener).run();
    }
}
