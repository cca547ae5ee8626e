/*
 * Handles WebView script results by kind: a back-press answer, a paint-readiness poll, and an
 * action-mode check.
 */
package app.bridge;

import android.view.ActionMode;
import android.webkit.ValueCallback;

import com.galrirel.app.MainActivity;

public final class ScriptResultCallback implements ValueCallback<String> {
	public final int kind; public final Object target;

	public ScriptResultCallback(int kind, Object target) { this.kind = kind; this.target = target; }

	@Override public final void onReceiveValue(String s) {
		switch (kind) {
			// Quotes are stripped because evaluateJavascript returns JSON, so "1" arrives quoted;
			// a null result becomes empty and moves the task to the back.
			case 0: { MainActivity activity = (MainActivity) target; String r = (s == null) ? "" : s.replace("\"", "");
				// "1": nothing to do; "x": go back in the WebView when possible; otherwise move the task to the back
				if (!"1".equals(r)) {
					if ("x".equals(r) && activity.webView.canGoBack()) activity.webView.goBack();
					else activity.moveTaskToBack(true);
				}
				break; }
			// Two consecutive results containing "1" are needed. A miss resets readyAttempts to 0
			// and polls again after 60 ms, and the second hit marks the UI ready and stops
			// polling.
			case 1: { MainActivity activity = (MainActivity) target; if (s != null && s.contains("1")) { if (++activity.readyAttempts >= 2) { activity.markUiReady("painted"); break; } } else activity.readyAttempts = 0; activity.mainHandler.postDelayed(new WebActionRunnable(activity, 24), 60); break; }
			// The action mode is finished unless the result mentions "edit"; a null result also
			// finishes it.
			default: { if (s == null || !s.contains("edit")) { try { ((ActionMode) target).finish(); } catch (Throwable ignored) {} } break; }
		}
	}
}
