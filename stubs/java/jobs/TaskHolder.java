// Compile-only stand-in for androidx.work WorkForegroundRunnable (future, foreground-info source); no job reaches it.
package jobs;

import futures.SettableFuture;
import listenable.ListenableFuture;

public class TaskHolder {
    public SettableFuture future;
    public Source source;

    public interface Source {
        ListenableFuture request();
    }
}
