// Compile-only stand-in for kotlin coroutines intrinsics (COROUTINE_SUSPENDED); no job reaches it.
package suspension;

public final class SuspendState {
    public static Object COROUTINE_SUSPENDED;
}
