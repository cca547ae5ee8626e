/*
 * Passes the first non-null location fix to a string callback as JSON and then unregisters from
 * the LocationManager. The AtomicBoolean shared through the constructor allows at most one
 * delivery, even when several fixes arrive at once.
 */
package app.bridge;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class OneShotLocationListener implements LocationListener {
    public final AtomicBoolean delivered;
    public final LocationManager manager;
    public final Consumer callback;

    public OneShotLocationListener(AtomicBoolean delivered, LocationManager manager, StringCallback callback) {
      this.delivered = delivered;
      this.manager = manager;
      this.callback = callback;
    }

    @Override
    public final void onLocationChanged(Location location) {
      // compareAndSet changes false to true for exactly one caller. Every later fix, and any fix
      // arriving when the flag is already true, returns here.
      if (location == null || !delivered.compareAndSet(false, true)) return;
      try {
        // A failure to unregister is ignored, so the fix is still delivered.
        manager.removeUpdates(this);
      } catch (Throwable ignored) {}
      callback.accept(JsBridge.locationToJson(location));
    }

    /**
     * Provider and status changes are ignored here; only a fix leads to delivery.
     */
    @Override
    public final void onProviderEnabled(String provider) {}

    @Override
    public final void onProviderDisabled(String provider) {}

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {}
}
