/*
 * Carries one JS dialog request from a WebView callback onto the UI thread, where the message and
 * JsResult are handed to MainActivity.showJsDialog.
 */
package app.bridge;

import android.webkit.JsResult;

// Shows a JS alert (kind 0) or confirm dialog on the UI thread.
public final class DialogResultRunnable implements Runnable {
    public final int flags;
    public final ShellChromeClient chromeClient;
    public final String message;
    public final JsResult result;

    public DialogResultRunnable(ShellChromeClient chromeClient, String message, JsResult result, int flags) {
        this.flags = flags;
        this.chromeClient = chromeClient;
        this.message = message;
        this.result = result;
    }

    @Override
    public void run() {
        ShellChromeClient cc = this.chromeClient;
        // Only flags 0 passes false; any other value, such as the 1 sent by onJsConfirm, takes the
        // default branch and passes true.
        switch (this.flags) {
            case 0:
                cc.activity.showJsDialog(this.message, false, null, this.result, null);
                break;
            default:
                cc.activity.showJsDialog(this.message, true, null, this.result, null);
                break;
        }
    }
}
