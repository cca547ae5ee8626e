package loaders;

import android.content.Context;
import android.graphics.Bitmap;

import app.bridge.JsBridge;
import app.bridge.MediaNotifier;
import app.bridge.NetUtil;
import app.bridge.NotifyHelper;

/**
 * One Runnable for two jobs; kind picks the branch:
 * 1 = bar colours from the page (owner is the JsBridge; first/second are the top and bottom
 * colours, number is the paint flag), run on the UI thread;
 * 2 = media artwork load (owner is the application Context; first is the URL, second the track
 * key, number the generation it was started for), run on NetUtil.executor.
 */
public final class ArtworkLoader implements Runnable {
    public final int kind;
    public final Object owner;
    public final String first;
    public final String second;
    public final int number;

    public ArtworkLoader(Object owner, String first, String second, int number, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.number = number;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1: {
                JsBridge bridge = (JsBridge) this.owner;
                bridge.activity.applyThemeColors(this.first, this.number != 0, this.second);
                return;
            }
            default: {
                Context app = (Context) this.owner;
                try {
                    byte[] data = NetUtil.downloadBytes(app, this.first, 3_000_000);
                    if (data == null) return;
                    Bitmap bmp = NotifyHelper.decodeScaledBitmap(256, data);
                    if (bmp == null) return;
                    // A newer track or a reset moved the generation on; this result is stale.
                    if (MediaNotifier.generation != this.number) return;
                    MediaNotifier.artwork = bmp;
                    MediaNotifier.showNotification(app);
                } catch (Throwable ignored) {
                }
                return;
            }
        }
    }
}
