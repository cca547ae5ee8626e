/*
 * One class, switched on kind, serves activity results, permission results, window insets and the
 * splash cooldown. The capture (3), file chooser (4) and speech (5) results clear captureRequested
 * and pass their data on. The permission results (6, 8, 9, 10) set "asked" flags in the "secx"
 * preferences and clear the pending request or callback before or after answering it, so each is
 * answered once.
 */
package app.bridge;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.ContextCompat;

import callback.BooleanCallback;
import graphicscompat.Insets;
import splash.ResultConsumer;
import splash.SplashView;
import support.AnimatedItem;
import viewcompat.InsetsListener;
import viewcompat.WindowInsetsCompat;

import com.galrirel.app.MainActivity;
import com.galrirel.app.ScreenShare;

import java.util.Map;

import org.json.JSONObject;

public final class MainActivityCallback implements ActivityResultCallback, InsetsListener,
	ResultConsumer {
	public final int kind; public final MainActivity activity;
	public MainActivityCallback(MainActivity a, int kind) { this.kind = kind; this.activity = a; }

	@Override public final void onActivityResult(Object o) {
		switch (kind) {
			// On OK with data, the result code and intent go to the ScreenShare foreground service
			// as "code" and "data" extras. A refusal, or a failure to start the service, becomes
			// an error screen event.
			case 3: { ActivityResult result = (ActivityResult) o; activity.captureRequested = false; int code = result.mResultCode; Intent data = result.mData;
				if (code == Activity.RESULT_OK && data != null) {
					try {
						Object fl = ScreenShare.frameLock; // loads the ScreenShare class first
						ContextCompat.startForegroundService(activity, new Intent(activity, ScreenShare.class).putExtra("code", code).putExtra("data", data));
					} catch (Throwable t) { MainActivity.sendScreenEvent(0, 0, "error", String.valueOf(t.getMessage())); }
				} else { MainActivity.sendScreenEvent(0, 0, "error", "permission denied"); }
				break; }
			case 4: { ActivityResult result = (ActivityResult) o; activity.captureRequested = false; if (activity.fileChooserCallback != null) { Uri[] r = null; Intent data = result.mData;
					if (result.mResultCode == Activity.RESULT_OK && data != null) {
						// A multi-select ClipData takes precedence over the single data URI; three
						// picked files give a three-element array in ClipData order, and a cancel
						// gives null.
						if (data.getClipData() != null) { int n = data.getClipData().getItemCount(); r = new Uri[n]; for (int i = 0; i < n; i++) r[i] = data.getClipData().getItemAt(i).getUri(); }
						else if (data.getData() != null) r = new Uri[]{ data.getData() };
					}
					activity.fileChooserCallback.onReceiveValue(r); activity.fileChooserCallback = null; } break; }
			// pendingSaveName holds the name of a window function and is cleared before use. That
			// function always receives a JSON reply, which defaults to cancelled.
			case 5: { ActivityResult result = (ActivityResult) o; activity.captureRequested = false; String cb = activity.pendingSaveName; activity.pendingSaveName = null;
				if (cb != null) {
					String reply = "{\"ok\":false,\"error\":\"cancelled\"}";
					if (result.mResultCode == Activity.RESULT_OK) {
						java.util.ArrayList<String> res = result.mData == null ? null : result.mData.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);
						String text = (res == null || res.isEmpty()) ? null : res.get(0);
						// Only a non-blank first recognition result becomes {ok:true,text}. An
						// empty list or whitespace-only text keeps the cancelled reply.
						if (text != null && !text.trim().isEmpty()) { try { JSONObject ro = new JSONObject(); ro.put("ok", true); ro.put("text", text); reply = ro.toString(); } catch (Throwable ignored) { reply = "{\"ok\":false,\"error\":\"failed\"}"; } }
					}
					activity.runScript("try{window['" + cb + "'](" + JSONObject.quote(reply) + ")}catch(e){}");
				} break; }
			case 6: { Map<String, Boolean> perms = (Map<String, Boolean>) o;
				for (String p : perms.keySet()) {
					// Every key in the result map marks that permission as asked, whether it was
					// granted or not.
					if (Manifest.permission.CAMERA.equals(p)) activity.getSharedPreferences("secx", Context.MODE_PRIVATE).edit().putBoolean("cam_asked", true).apply();
					if (Manifest.permission.RECORD_AUDIO.equals(p)) activity.getSharedPreferences("secx", Context.MODE_PRIVATE).edit().putBoolean("mic_asked", true).apply();
				}
				if (activity.pendingPermissionRequest != null) {
					java.util.ArrayList<String> granted = new java.util.ArrayList<>();
					// Each resource is granted only if its Android permission is held now, so
					// camera allowed and microphone refused grants just video capture.
					for (String r : activity.pendingPermissionRequest.getResources()) {
						if (android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED) granted.add(r);
						if (android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) granted.add(r);
					}
					if (granted.isEmpty()) activity.pendingPermissionRequest.deny(); else activity.pendingPermissionRequest.grant(granted.toArray(new String[0]));
					activity.pendingPermissionRequest = null;
				}
				break; }
			// kind 7 stores the notification answer for the page, then runs WebActionRunnable 17 after
			// 600 ms.
			case 7: { Boolean granted = (Boolean) o;
				activity.runScript("try{localStorage.setItem('secx_native_notif_ok','" + (granted ? "1" : "0") + "')}catch(e){}");
				activity.mainHandler.postDelayed(new WebActionRunnable(activity, 17), 600); break; }
			case 8: { Boolean granted = (Boolean) o;
				activity.getSharedPreferences("secx", Context.MODE_PRIVATE).edit().putBoolean("contacts_asked", true).apply();
				BooleanCallback cb = activity.permissionCallback;
				if (cb != null) { activity.permissionCallback = null; cb.accept(granted); } break; }
			case 9: { Map<String, Boolean> r = (Map<String, Boolean>) o;
				activity.getSharedPreferences("secx", Context.MODE_PRIVATE).edit().putBoolean("loc_asked", true).apply();
				// Reads the current system state rather than the result map, so an
				// approximate-only grant still counts as true.
				boolean granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
				BooleanCallback cb = activity.pendingGrantCallback;
				if (cb != null) { activity.pendingGrantCallback = null; cb.accept(granted); } break; }
			case 10: { Map<String, Boolean> r = (Map<String, Boolean>) o;
				if (activity.permissionPrefKey != null) {
					activity.getSharedPreferences("secx", Context.MODE_PRIVATE).edit().putBoolean(activity.permissionPrefKey, true).apply();
					activity.permissionPrefKey = null;
				}
				// Starts true only for a non-empty list and turns false at the first permission
				// not held; with two permissions and one refused the result is false.
				boolean granted = activity.requestedPermissions != null && activity.requestedPermissions.length > 0;
				if (activity.requestedPermissions != null) for (String p : activity.requestedPermissions) { if (ContextCompat.checkSelfPermission(activity, p) != android.content.pm.PackageManager.PERMISSION_GRANTED) { granted = false; break; } }
				activity.requestedPermissions = null;
				BooleanCallback cb = activity.permissionResultCallback;
				if (cb != null) { activity.permissionResultCallback = null; cb.accept(granted); } break; }
			// Any other kind ignores the result object and has the activity handle its answer
			// intent.
			default: { activity.handleAnswerIntent(); break; }
		}
	}

	/**
	 * Active until the UI is ready or 4000 ms have passed since startTime; at 2500 ms with the UI
	 * not ready it is still active.
	 */
	@Override public final boolean isCooldownActive() { return !(activity.uiReady || System.currentTimeMillis() - activity.startTime >= 4000); }

	/**
	 * buildReloading is set before the 160 ms fade so a BusyRetryCallback arriving meanwhile does
	 * not reload the page. If the animation fails, the splash is hidden at once.
	 */
	public final void hideView(AnimatedItem v) {
		activity.buildReloading = true;
		try {
			((SplashView) v.value).getView().animate().alpha(0f).setDuration(160).withEndAction(new androidx.activity.PostedTask(19, v)).start();
		} catch (Throwable t) { try { ((SplashView) v.value).hide(); } catch (Throwable ignored) {} }
	}

	@Override public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
		// 129 = status bars | display cutout, 2 = navigation bars, 8 = IME
		Insets bars = insets.mImpl.getInsets(129);
		Insets navBars = insets.mImpl.getInsets(2);
		int ime = insets.mImpl.getInsets(8).bottom;
		// Set true when the IME inset exceeds the navigation-bar inset; with IME 900 px and nav
		// bar 48 px, the bottom padding becomes 900.
		activity.hasLoadedWeb = ime > navBars.bottom; activity.retryCount = navBars.bottom;
		// the keyboard owns the bottom now, not the navigation bar
		int bottom = activity.hasLoadedWeb ? ime : 0;
		// remember the nav-bar inset in CSS px
		if (navBars.bottom > 0) activity.getSharedPreferences("secx", Context.MODE_PRIVATE).edit().putInt("nav_inset_css", Math.round(navBars.bottom / activity.getResources().getDisplayMetrics().density)).apply();
		v.setPadding(navBars.left, bars.top, navBars.right, bottom);
		// pass the nav-bar inset to the page as CSS
		float density = activity.getResources().getDisplayMetrics().density;
		// Dividing pixels by density and rounding gives CSS px: 63 px at density 2.625 gives 24.
		int navCss = Math.round(activity.retryCount / density);
		// While hasLoadedWeb is set the CSS inset is 0px, because the view's bottom padding
		// already covers the keyboard. localStorage still receives the real inset.
		activity.runScript("try{var h=document.documentElement;h.classList.add('secx-app-fb');h.classList.remove('secx-app-e2e');h.style.setProperty('--secx-app-nav-inset','" + (activity.hasLoadedWeb ? 0 : navCss) + "px');try{localStorage.setItem('secx_nav_inset','" + navCss + "')}catch(x){}}catch(e){}");
		return WindowInsetsCompat.CONSUMED;
	}
}
