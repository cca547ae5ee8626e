// Compile-only stand-in for kotlinx.coroutines CoroutineExceptionHandler; no job reaches it.
package jobs;

public interface ExceptionHandler {
}
