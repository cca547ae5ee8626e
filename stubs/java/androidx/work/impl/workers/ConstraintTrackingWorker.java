// Compile-only stand-in for androidx.work ConstraintTrackingWorker (lock g, cancelled h, future i); no job reaches it.
package androidx.work.impl.workers;

import futures.SettableFuture;

public class ConstraintTrackingWorker {
    public Object g;
    public boolean h;
    public SettableFuture i;
}
