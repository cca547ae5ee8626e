/*
 * Completion listener that releases the finished MediaPlayer and, holding the ToneUtils class
 * lock, clears ToneUtils.player only if it still refers to that same player.
 */
package app.bridge;

import android.media.MediaPlayer;

/** Releases a tone player when it finishes playing. */
public final class PlayerReleaseListener implements MediaPlayer.OnCompletionListener {
    @Override
    public final void onCompletion(MediaPlayer player) {
        synchronized (ToneUtils.class) { try { player.release(); } catch (Throwable ignored) {}
                if (ToneUtils.player == player) ToneUtils.player = null; }
    }
}
