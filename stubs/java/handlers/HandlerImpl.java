// Compile-only stand-in for kotlinx.coroutines CoroutineExceptionHandler.handleException (service-loaded handlers); no job reaches it.
package handlers;

import coroutine.CoroutineContext;

public interface HandlerImpl {
    void handleException(CoroutineContext context, Throwable exception);
}
