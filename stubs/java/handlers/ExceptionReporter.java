// Compile-only stand-in for kotlinx.coroutines CoroutineExceptionHandler.handleException; no job reaches it.
package handlers;

import runtime.ExecutionContext;

public interface ExceptionReporter {
    void handleException(ExecutionContext context, Throwable exception);
}
