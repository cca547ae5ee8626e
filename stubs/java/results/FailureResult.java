// Compile-only stand-in for kotlin Result.Failure; no job reaches it.
package results;

public class FailureResult {
    public Throwable exception;

    public FailureResult(Throwable exception) {
        this.exception = exception;
    }
}
