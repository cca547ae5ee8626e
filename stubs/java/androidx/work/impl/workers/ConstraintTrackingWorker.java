// Compile-only stand-in for androidx.work ConstraintTrackingWorker; no job reaches it.
package androidx.work.impl.workers;

import futures.SettableFuture;

public class ConstraintTrackingWorker {
    public Object mLock;
    public boolean mAreConstraintsUnmet;
    public SettableFuture mFuture;
}
