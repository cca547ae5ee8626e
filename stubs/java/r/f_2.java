// Stand-in for androidx.core.content.ContextCompat.Api33Impl.registerReceiver (API 33+).
package r;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

public final class f_2 {
    private f_2() {}

    public static Intent a(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission,
                           Handler scheduler, int flags) {
        return context.registerReceiver(receiver, filter, permission, scheduler, flags);
    }
}
