// Compile-only stand-in for kotlin coroutines ContinuationInterceptor; no job reaches it.
package coroutine;

public interface ContinuationInterceptor {
}
