// Compile-only stand-in for firebase-common DelegatingScheduledFuture / AbstractFuture state; no job reaches it.
package tasks;

public class FutureState {
}
