/*
 * Forwards WebView download requests to the activity's downloadFile with the URL, user agent,
 * content disposition and MIME type; the content length is not passed on.
 */
package app.bridge;

import android.webkit.DownloadListener;

import com.galrirel.app.MainActivity;

public final class DownloadStartListener implements DownloadListener {
	public final MainActivity activity;
	public DownloadStartListener(MainActivity activity) { this.activity = activity; }

	@Override public final void onDownloadStart(String url, String ua, String disp, String mime, long len) { activity.downloadFile(url, ua, disp, mime); }
}
