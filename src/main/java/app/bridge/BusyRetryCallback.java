/*
 * Retries a script while the page answers "busy", re-posting it through DelayedScriptRunnable
 * every 5 s for as long as retries is below 24; any other answer is stored as lastWebBuild and may
 * reload the WebView.
 */
package app.bridge;

import android.webkit.ValueCallback;

import com.galrirel.app.MainActivity;

public final class BusyRetryCallback implements ValueCallback<String> {
	public final MainActivity activity; public final int retries; public final String url;
	public BusyRetryCallback(int retries, MainActivity activity, String url) { this.activity = activity; this.retries = retries; this.url = url; }
	@Override public final void onReceiveValue(String s) {
		// "busy": try again later, at most 24 times
		if (s != null && s.contains("busy")) { if (retries < 24) activity.mainHandler.postDelayed(new DelayedScriptRunnable(activity, url, retries, 1), 5000); return; }
		boolean fresh = !activity.buildReloading; activity.lastWebBuild = url;
		// Readiness flags are cleared before the reload so the page-ready checks start over, and
		// this is skipped while buildReloading is set.
		if (fresh) { activity.uiReady = false; activity.uiReadyCheckPending = false; activity.readyAttempts = 0; activity.pageReady = false; activity.webView.reload(); }
	}
}
