/*
 * Routes a dialog button press by kind, either to the activity's screen-capture request or to a
 * delayed WebActionRunnable. The button index is ignored.
 */
package app.bridge;

import android.content.DialogInterface;

import com.galrirel.app.MainActivity;

public final class MainActivityClickListener implements DialogInterface.OnClickListener {
	public final int kind; public final MainActivity activity;
	public MainActivityClickListener(MainActivity a, int kind) { this.kind = kind; this.activity = a; }

	@Override public final void onClick(DialogInterface d, int w) {
		switch (kind) {
			// kind 0 starts the screen-capture request; any other kind runs WebActionRunnable 25 after
			// 400 ms.
			case 0: { activity.startScreenCapture(); break; }
			default: { activity.mainHandler.postDelayed(new WebActionRunnable(activity, 25), 400); break; }
		}
	}
}
