/*
 * When the strip copy succeeds, sets both system bar colors to a fixed dark or white value by
 * theme; the copied pixels are not read.
 */
package app.bridge;

import android.view.PixelCopy;

import com.galrirel.app.MainActivity;

public final class ScreenshotThemeCallback implements PixelCopy.OnPixelCopyFinishedListener {
	public final MainActivity activity;
	public ScreenshotThemeCallback(MainActivity a) { activity = a; }

	@Override public final void onPixelCopyFinished(int r) {
		if (r == PixelCopy.SUCCESS) {
			int c = MainActivity.isDarkTheme(activity) ? 0xFF122039 : 0xFFFFFFFF;
			activity.applySystemBars(c, c);
		}
	}
}
