/*
 * Decides whether a long press on the WebView is consumed; returning true swallows it.
 */
package app.bridge;

import android.view.View;
import android.webkit.WebView;

import com.galrirel.app.MainActivity;

public final class ImageLongPressListener implements View.OnLongClickListener {
	public final MainActivity activity;
	public ImageLongPressListener(MainActivity activity) { this.activity = activity; }

	@Override public final boolean onLongClick(View v) {
		// When editHandled is set the press is passed on. Otherwise a null hit-test result is also
		// consumed, so only editable text gets default handling.
		if (activity.editHandled) return false;
		// Consume the long press unless it is on editable text
		WebView.HitTestResult r = activity.webView.getHitTestResult();
		return r == null || r.getType() != WebView.HitTestResult.EDIT_TEXT_TYPE;
	}
}
