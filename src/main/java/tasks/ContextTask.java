package tasks;

import android.content.Context;

import app.bridge.NetUtil;

import com.galrirel.app.App;

/**
 * A Runnable bound to a Context. Kind 3 is the push-token sync run at start and from onStart at
 * most every 30 minutes: the token is read again (a settings sync may have changed the push
 * configuration and cleared fcm_sent) and registered with the server when it is not yet.
 * Kind 0 is the delayed profile-installer step, which has nothing to write here.
 */
public final class ContextTask implements Runnable {
    public final Context context;
    public final int kind;

    public ContextTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3: {
                App.refreshPushToken(context);
                NetUtil.startOnce(context);
                return;
            }
            default:
                return;
        }
    }
}
