/*
 * A background step for the call screen: run fetches a bitmap through NotifyHelper.loadAvatar with
 * the activity, URL and name, then posts it to the UI thread as TaskRunnable case 25 together with
 * the target view.
 */
package tasks;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.bridge.NotifyHelper;
import app.dispatch.TaskRunnable;

import com.galrirel.app.IncomingCallActivity;

/** Kind 4: loads the caller's photo off the main thread, then shows it in the avatar view. */
public final class AvatarLoadTask implements Runnable {
    public final IncomingCallActivity activity;
    public final String url;
    public final String name;
    public final ImageView view;
    public final int kind;

    public AvatarLoadTask(IncomingCallActivity activity, String url, String name, ImageView view, int kind) {
        this.activity = activity;
        this.url = url;
        this.name = name;
        this.view = view;
        this.kind = kind;
    }

    @Override public final void run() {
        Bitmap bitmap = NotifyHelper.loadAvatar(this.activity, this.url, this.name);
        // A null bitmap posts nothing, so the view keeps what it showed. The view is passed to
        // runOnUiThread instead of being changed on this thread.
        if (bitmap != null) this.activity.runOnUiThread(new TaskRunnable(this.view, 25, bitmap));
    }
}
