/*
 * After a successful first PixelCopy, copies a 2-pixel strip of width w from the bottom of the
 * h-high region at location into ScreenshotThemeCallback on uiHandler.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.PixelCopy;

import com.galrirel.app.MainActivity;

public final class ScreenshotCopyCallback implements PixelCopy.OnPixelCopyFinishedListener {
	public final MainActivity activity;
	public final int w; public final int[] location; public final int h;
	public ScreenshotCopyCallback(MainActivity a, int w, int[] location, int h) { activity = a; this.w = w; this.location = location; this.h = h; }

	@Override public final void onPixelCopyFinished(int result) {
		if (result == PixelCopy.SUCCESS) {
			Bitmap row = Bitmap.createBitmap(w, 2, Bitmap.Config.ARGB_8888);
			// With location (0, 100), w 1080 and h 2000, the rectangle runs from 0,2098 to
			// 1080,2100.
			PixelCopy.request(activity.getWindow(), new Rect(location[0], location[1] + h - 2, location[0] + w, location[1] + h), row, new ScreenshotThemeCallback(activity), activity.uiHandler);
		}
	}
}
