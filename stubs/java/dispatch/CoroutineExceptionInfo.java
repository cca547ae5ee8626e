// Compile-only stand-in for kotlinx.coroutines DiagnosticCoroutineContextException; no job reaches it.
package dispatch;

import coroutine.CoroutineContext;

public class CoroutineExceptionInfo extends RuntimeException {
    public CoroutineExceptionInfo(CoroutineContext context) {}
}
