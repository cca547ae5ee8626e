package androidx.activity;

import android.app.Service;
import android.content.SharedPreferences;

import androidx.core.app.ServiceCompat;

import com.galrirel.app.App;
import com.galrirel.app.RestoreService;

import app.bridge.MediaNotifier;

/**
 * Kind 15: RestoreService timeout, posted 60 s after each start. The restore
 * job status that MediaNotifier stores is read again; the service stops when the job is no
 * longer active or its last update is older than five minutes, else the check is re-armed.
 */
public final class RestoreTimeout implements Runnable {
    public final int kind;
    public final Object arg;

    public RestoreTimeout(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 15: {
                RestoreService service = (RestoreService) arg;
                boolean active = false;
                try {
                    SharedPreferences prefs = App.getPrefs(service);
                    String raw = prefs.getString("job_restore", "");
                    long at = prefs.getLong("job_restore_at", 0L);
                    active = raw != null && !raw.isEmpty()
                            && MediaNotifier.parseJobStatus(raw).isActive()
                            && System.currentTimeMillis() - at <= 5 * 60000L;
                } catch (Throwable ignored) {
                }
                if (active) {
                    service.mHandler.removeCallbacks(this);
                    service.mHandler.postDelayed(this, 60000);
                    return;
                }
                RestoreService.sRunning = false;
                try {
                    ServiceCompat.stopForeground(service, Service.STOP_FOREGROUND_REMOVE);
                } catch (Throwable ignored) {
                }
                service.stopSelf();
                return;
            }
            default:
                return;
        }
    }
}
