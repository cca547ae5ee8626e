// Compile-only stand-in for kotlinx.coroutines CompletedContinuation; no job reaches it.
package jobs;

public class CompletedState {
    public Object resumeToken;
}
