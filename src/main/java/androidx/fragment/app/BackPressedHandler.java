package androidx.fragment.app;

import androidx.activity.OnBackPressedCallback;

import app.bridge.ScriptResultCallback;

import com.galrirel.app.MainActivity;

/**
 * Back key handling of MainActivity: a fullscreen video view is closed first; otherwise the page
 * is asked whether it handled back ("1") or wants history back ("x"), and ScriptResultCallback
 * kind 0 acts on the answer.
 */
public final class BackPressedHandler extends OnBackPressedCallback {
    public final MainActivity activity;
    public final int kind;

    public BackPressedHandler(MainActivity activity, boolean enabled, int kind) {
        super(enabled);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void handleOnBackPressed() {
        MainActivity activity = this.activity;
        if (activity.customView != null) {
            activity.hideCustomView();
            return;
        }
        if (activity.webView == null) {
            activity.moveTaskToBack(true);
            return;
        }
        // The page may register window.__secxBack(); a truthy return means it consumed back.
        activity.webView.evaluateJavascript("(function(){try{if(typeof window.__secxBack==='function'"
                + "&&window.__secxBack())return '1'}catch(e){}return 'x'})()",
                new ScriptResultCallback(0, activity));
    }
}
