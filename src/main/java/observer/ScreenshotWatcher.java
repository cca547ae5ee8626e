package observer;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import app.bridge.NetUtil;
import app.dispatch.TaskRunnable;

import com.galrirel.app.MainActivity;

/**
 * Watches MediaStore images while MainActivity is started; each change is checked for a
 * screenshot off the main thread (TaskRunnable case 27).
 */
public final class ScreenshotWatcher extends ContentObserver {
    /** The activity that registered this observer. */
    public final Object owner;

    public ScreenshotWatcher(MainActivity activity, Handler handler) {
        super(handler);
        this.owner = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        NetUtil.executor.execute(new TaskRunnable(this, 27, uri));
    }
}
