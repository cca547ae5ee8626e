// Compile-only stand-in for kotlinx.coroutines CoroutineExceptionHandlerImplKt (platform handlers); no job reaches it.
package dispatch;

import java.util.List;

public final class HandlerRegistry {
    public static List handlers;
}
