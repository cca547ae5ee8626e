// Compile-only stand-in for androidx.core HandlerCompat (createAsync); no job reaches it.
package handlers;

import android.os.Handler;
import android.os.Looper;

public final class HandlerCompat {
    public static Handler createAsync(Looper looper) {
        return null;
    }
}
