/*
 * Routes WebView page events to the owning MainActivity. Permission requests and JS alert, confirm
 * and prompt dialogs are posted to the UI thread, file picking goes through the activity's
 * launcher, and fullscreen video is attached to the window's decor view. The activity's fields
 * hold the pending file callback and the custom view state between calls.
 */
package app.bridge;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.dispatch.TaskRunnable;
import permissions.JsPromptRunnable;

import com.galrirel.app.MainActivity;

public final class ShellChromeClient extends WebChromeClient {
    public static final int NO_FLAGS = 0;

    public final MainActivity activity;

    public ShellChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    public void onPermissionRequest(final PermissionRequest request) {
        this.activity.runOnUiThread(new TaskRunnable(this, 28, request));
    }

    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A still-pending earlier callback is answered with null, as a cancel, before it is
        // replaced.
        if (this.activity.fileChooserCallback != null) {
            this.activity.fileChooserCallback.onReceiveValue(null);
        }
        this.activity.fileChooserCallback = callback;
        try {
            Intent intent = params.createIntent();
            // Mode 1 is FileChooserParams.MODE_OPEN_MULTIPLE; the extra lets the picker return
            // several files.
            if (params.getMode() == 1) {
                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
            }
            this.activity.captureRequested = true;
            this.activity.fileChooserLauncher.launch(Intent.createChooser(intent, "Choose"));
            return true;
        } catch (Throwable th) {
            this.activity.fileChooserCallback = null;
            return false;
        }
    }

    public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
        this.activity.runOnUiThread(new DialogResultRunnable(this, message, result, 0));
        // Returning true claims the dialog, so the JsResult must be answered by the dialog shown
        // on the UI thread.
        return true;
    }
    public boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
        this.activity.runOnUiThread(new DialogResultRunnable(this, message, result, 1));
        return true;
    }

    public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result) {
        this.activity.runOnUiThread(new JsPromptRunnable(this, message, defaultValue, result, 5));
        return true;
    }

    public boolean onJsBeforeUnload(WebView webView, String url, String message, JsResult result) {
        // Leaving a page is always confirmed, without asking the user.
        result.confirm();
        return true;
    }

    public Bitmap getDefaultVideoPoster() {
        // A 1x1 bitmap erased to transparent is used as the poster shown before a video plays.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0);
        return bitmap;
    }

    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view at a time; a second request is refused by hiding it at once.
        if (this.activity.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        this.activity.customView = view;
        this.activity.customViewCallback = callback;
        // The current system UI flags are saved before being overwritten below.
        this.activity.savedSystemUiFlags = this.activity.getWindow().getDecorView().getSystemUiVisibility();
        ((FrameLayout) this.activity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(-1, -1));
        this.activity.getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    public void onHideCustomView() {
        this.activity.hideCustomView();
    }
}
