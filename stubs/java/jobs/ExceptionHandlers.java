// Compile-only stand-in for kotlinx.coroutines CoroutineExceptionHandler.Key; no job reaches it.
package jobs;

public final class ExceptionHandlers {
    public static Object KEY;
}
