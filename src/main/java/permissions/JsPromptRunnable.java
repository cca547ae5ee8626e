package permissions;

import android.location.Location;
import android.location.LocationManager;
import android.webkit.JsPromptResult;

import app.bridge.JsBridge;
import app.bridge.OneShotLocationListener;
import app.bridge.PermissionCallback;
import app.bridge.ShellChromeClient;
import app.bridge.StringCallback;

import com.galrirel.app.LiveLocationService;

import java.util.concurrent.atomic.AtomicBoolean;

import util.StringUtils;

/**
 * One Runnable for three posted jobs; kind picks the branch and each branch casts its operands:
 * 2 = runtime permission request answered to the page, 3 = one-shot location timeout,
 * 5 = native prompt dialog for the page's window.prompt.
 */
public final class JsPromptRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public JsPromptRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2: {
                // (bridge, permission, asked-pref key, page callback name)
                JsBridge bridge = (JsBridge) this.first;
                String permission = (String) this.second;
                String askedKey = (String) this.third;
                String cb = (String) this.fourth;
                bridge.activity.requestPermission(permission, askedKey, new PermissionCallback(bridge, cb, 0));
                return;
            }
            case 3: {
                // (fired flag, location manager, listener, page callback): the 10 s timeout of a
                // one-shot fix. Only the first of fix and timeout answers.
                AtomicBoolean fired = (AtomicBoolean) this.first;
                LocationManager lm = (LocationManager) this.second;
                OneShotLocationListener listener = (OneShotLocationListener) this.third;
                StringCallback done = (StringCallback) this.fourth;
                if (!fired.compareAndSet(false, true)) return;
                try {
                    lm.removeUpdates(listener);
                } catch (Throwable ignored) {
                }
                Location known = LiveLocationService.getBestLastKnownLocation(lm);
                if (known != null) {
                    done.accept(JsBridge.locationToJson(known));
                } else {
                    StringUtils.sendUnavailable(done);
                }
                return;
            }
            default: {
                // (chrome client, message, default value, prompt result)
                ShellChromeClient cc = (ShellChromeClient) this.first;
                cc.activity.showJsDialog((String) this.second, true, (String) this.third, null, (JsPromptResult) this.fourth);
                return;
            }
        }
    }
}
