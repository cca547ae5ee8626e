// Compile-only stand-in for kotlinx.coroutines CoroutineDispatcher; no job reaches it.
package jobs;

import coroutine.ContinuationInterceptor;

public interface Dispatcher extends ContinuationInterceptor {
}
