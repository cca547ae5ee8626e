package androidx.activity;

import android.content.Context;
import android.webkit.WebView;

import app.bridge.ReplyQueue;
import app.bridge.ShellWebViewClient;

import com.galrirel.app.CallService;
import com.galrirel.app.IncomingCallActivity;
import com.galrirel.app.ScreenShare;

import splash.SplashView;
import support.AnimatedItem;

/** The app's small posted tasks, selected by kind; arg is what each one works on. */
public final class PostedTask implements Runnable {
    public final int kind;
    public final Object arg;

    public PostedTask(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 15: {
                // The pre-warm WebView (App start) has served its purpose.
                try {
                    ((WebView) arg).destroy();
                } catch (Throwable ignored) {}
                return;
            }
            case 19: {
                // End of the splash fade: remove the splash view.
                try {
                    ((SplashView) ((AnimatedItem) arg).value).hide();
                } catch (Throwable ignored) {}
                return;
            }
            case 21: {
                // Shortly after a page finished: sample the bar colours of the painted page.
                ((ShellWebViewClient) arg).activity.themeRefresh.run();
                return;
            }
            case 22: {
                ReplyQueue.flushReplies((Context) arg);
                return;
            }
            case 23: {
                ((ScreenShare) arg).stopSharing();
                return;
            }
            case 30: {
                // Accept on the call screen, once the keyguard is gone: MainActivity answers.
                IncomingCallActivity call = (IncomingCallActivity) arg;
                call.startActivity(CallService.answerIntent(call, call.callId, call.senderId, call.isVideoCall));
                call.finish();
                return;
            }
            default:
                return;
        }
    }
}
