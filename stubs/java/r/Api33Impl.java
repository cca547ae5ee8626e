// Stand-in for androidx.core.content.ContextCompat.Api33Impl.registerReceiver (API 33+).
package r;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

public final class Api33Impl {
    private Api33Impl() {}

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission,
                                          Handler scheduler, int flags) {
        return context.registerReceiver(receiver, filter, permission, scheduler, flags);
    }
}
