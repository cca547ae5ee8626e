/*
 * MediaProjection callback that, when projection stops, posts a PostedTask with code 23 and the
 * ScreenShare instance to the main looper. The stop handling therefore runs on the main thread,
 * whichever thread onStop arrives on.
 */
package app.bridge;

import android.media.projection.MediaProjection;

/** Handles the system stopping the screen projection on the main thread. */
public final class ScreenShareStopCallback extends MediaProjection.Callback {
    public static final int KIND = 0;
    public final com.galrirel.app.ScreenShare share;

    public ScreenShareStopCallback(com.galrirel.app.ScreenShare share) {
        this.share = share;
    }

    @Override
    public final void onStop() {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(
                new androidx.activity.PostedTask(23, share));
    }
}
