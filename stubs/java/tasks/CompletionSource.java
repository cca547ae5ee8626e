// Compile-only stand-in for play-services-tasks TaskCompletionSource; no job reaches it.
package tasks;

public class CompletionSource {
    public CompletionSource() {}
}
