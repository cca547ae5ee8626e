// Compile-only stand-in for androidx.work ListenableWorker.Result (retry); no job reaches it.
package work;

public class CancellationCause {
    public CancellationCause() {}
}
