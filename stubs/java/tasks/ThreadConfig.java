// Compile-only stand-in for firebase-common CustomThreadFactory settings; no job reaches it.
package tasks;

import android.os.StrictMode;

public class ThreadConfig {
    public int priority;
    public StrictMode.ThreadPolicy threadPolicy;
}
