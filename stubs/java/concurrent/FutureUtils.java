// Compile-only stand-in for androidx.concurrent AbstractFuture (NULL, ATOMIC_HELPER, complete); no job reaches it.
package concurrent;

import tasks.FutureState;

public final class FutureUtils {
    public static Object NULL_VALUE;
    public static Helper helper;

    public static void complete(FutureState state) {}

    public abstract static class Helper {
        public abstract boolean casValue(FutureState state, Object expect, Object update);
    }
}
