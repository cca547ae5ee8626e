// Compile-only stand-in for androidx.work WorkerWrapper (worker result future); no job reaches it.
package workers;

import futures.SettableFuture;

public class WorkerHolder {
    public SettableFuture resultFuture;
}
