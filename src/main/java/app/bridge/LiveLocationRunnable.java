/*
 * Sends a "start" intent for LiveLocationService, carrying the duration and recipient given at
 * construction, through ContextCompat.startForegroundService. Any Throwable from the start is
 * logged as a warning, and a "denied" state JSON built by the service goes to the page through
 * LiveLocationService.pushLocationToWeb.
 */
package app.bridge;

import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.galrirel.app.LiveLocationService;
import com.galrirel.app.MainActivity;

// Starts the live location service; if the start is refused, reports "denied".
public final class LiveLocationRunnable implements Runnable {
  public final JsBridge owner;
  public final long duration;
  public final String to;

  public LiveLocationRunnable(final JsBridge owner, final long duration, final String to) {
    this.owner = owner;
    this.duration = duration;
    this.to = to;
  }

  @Override
  public final void run() {
    owner.getClass();
    MainActivity activity = owner.activity;
    // A null recipient is sent as an empty string, so the "to" extra is always a string.
    Intent intent = new Intent(activity, LiveLocationService.class)
        .setAction("start")
        .putExtra("duration", duration)
        .putExtra("to", to == null ? "" : to);
    try {
      ContextCompat.startForegroundService(activity, intent);
    } catch (Throwable t) {
      Log.w("AcmeApp", "live loc fgs start", t);
      LiveLocationService.pushLocationToWeb(LiveLocationService.buildStateJson("denied"));
    }
  }
}
