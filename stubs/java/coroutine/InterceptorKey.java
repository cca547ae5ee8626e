// Compile-only stand-in for kotlin coroutines ContinuationInterceptor.Key; no job reaches it.
package coroutine;

public final class InterceptorKey {
    public static InterceptorKey INSTANCE;
}
