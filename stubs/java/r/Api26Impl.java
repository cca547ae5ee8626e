// Stand-in for androidx.core.content.ContextCompat.Api26Impl.registerReceiver (API 26-32).
package r;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

public final class Api26Impl {
    private Api26Impl() {}

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission,
                                          Handler scheduler, int flags) {
        return context.registerReceiver(receiver, filter, permission, scheduler, flags);
    }
}
