/*
 * Each callback reads MainActivity.activeInstance and does nothing when it is null. Otherwise it
 * runs a script wrapped in try and a typeof check, so a page that lacks the hook function, or
 * whose hook throws, causes no error.
 */
package app.bridge;

import android.media.session.MediaSession;

import com.galrirel.app.MainActivity;

// Media session controls route play/pause/stop and seek to the page through
// window.__secxMediaToggle / __secxMediaSeek.
public final class MediaControlCallback extends MediaSession.Callback {
    @Override
    public void onPlay() {
        MainActivity a = MainActivity.activeInstance;
        // Play, pause and stop all call the same toggle function; the Java side does not tell them
        // apart.
        if (a != null) a.runScript("try{if(typeof window.__secxMediaToggle==='function')window.__secxMediaToggle()}catch(e){}");
    }

    @Override
    public void onPause() {
        MainActivity a = MainActivity.activeInstance;
        if (a != null) a.runScript("try{if(typeof window.__secxMediaToggle==='function')window.__secxMediaToggle()}catch(e){}");
    }

    @Override
    public void onStop() {
        MainActivity a = MainActivity.activeInstance;
        if (a != null) a.runScript("try{if(typeof window.__secxMediaToggle==='function')window.__secxMediaToggle()}catch(e){}");
    }

    @Override
    public void onSeekTo(long pos) {
        MainActivity a = MainActivity.activeInstance;
        // pos is the media session position in milliseconds, concatenated as a number literal: a
        // seek to 1:30 runs __secxMediaSeek(90000).
        if (a != null) a.runScript("try{if(typeof window.__secxMediaSeek==='function')window.__secxMediaSeek(" + pos + ")}catch(e){}");
    }
}
