/*
 * Runs as a posted task and hands its script back to the activity's deferUntilIdle with the retry
 * count raised by one; both kind branches make the same call.
 */
package app.bridge;

import com.galrirel.app.MainActivity;

public final class DelayedScriptRunnable implements Runnable {
	public final int kind; public final MainActivity activity; public final String js; public final int retries;
	public DelayedScriptRunnable(MainActivity a, String js, int retries, int kind) { this.kind = kind; activity = a; this.js = js; this.retries = retries; }
	@Override public final void run() { switch (kind) { case 0: { activity.deferUntilIdle(js, retries + 1); break; } default: { activity.deferUntilIdle(js, retries + 1); break; } } }
}
