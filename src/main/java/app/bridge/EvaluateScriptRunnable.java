/*
 * Runs a script in the activity's WebView in one of four ways chosen by kind: queue it in
 * pendingScripts until pageReady, run it only if a WebView exists, defer it until idle starting at
 * zero retries, or run it and swallow any throwable.
 */
package app.bridge;

import com.galrirel.app.MainActivity;

public final class EvaluateScriptRunnable implements Runnable {
	public final int kind; public final MainActivity activity; public final String script;
	public EvaluateScriptRunnable(int kind, MainActivity a, String script) { this.kind = kind; activity = a; this.script = script; }
	@Override public final void run() {
		switch (kind) {
			case 0: { if (activity.pageReady) activity.webView.evaluateJavascript(script, null); else activity.pendingScripts.add(script); break; }
			case 1: { if (activity.webView != null) activity.webView.evaluateJavascript(script, null); break; }
			case 2: { activity.deferUntilIdle(script, 0); } break;
			default: { try { activity.webView.evaluateJavascript(script, null); } catch (Throwable ignored) {} } break;
		}
	}
}
