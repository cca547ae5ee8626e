package net;

import android.net.ConnectivityManager;
import android.net.Network;

import com.galrirel.app.MainActivity;

/**
 * Network callback registered after a main-frame load failed: when a network becomes available
 * while the offline fallback shows, the start page is loaded again.
 */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final MainActivity activity;

    public NetworkChangeCallback(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onAvailable(Network network) {
        final MainActivity activity = this.activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.webView == null || !activity.secondaryFlag) {
                    return;
                }
                activity.webView.loadUrl("https://talkly.example/ai.php");
                activity.scheduleReadyCheck();
            }
        });
    }
}
