/*
 * Holds one tone's playback choices, which ToneUtils.loadToneSettings fills and
 * ToneUtils.startPlaying plays.
 */
package app.bridge;

import java.io.File;

public final class ToneSettings {
    /**
     * Vibration defaults on, while file starts null and silent false.
     */
    public boolean vibrate = true;
    public File file;
    public boolean silent;
}
