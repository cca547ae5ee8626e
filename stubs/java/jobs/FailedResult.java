// Compile-only stand-in for kotlinx.coroutines CompletedExceptionally; no job reaches it.
package jobs;

public class FailedResult {
    public Throwable cause;

    public FailedResult(Throwable cause, boolean handled) {
        this.cause = cause;
    }
}
