// Compile-only stand-in for androidx.work AbstractFuture cancellation state; no job reaches it.
package futures;

public class SettableFutureState {
}
