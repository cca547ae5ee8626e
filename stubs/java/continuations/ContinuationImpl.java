// Compile-only stand-in for kotlin coroutines ContinuationImpl; no job reaches it.
package continuations;

import coroutine.Continuation;
import coroutine.CoroutineContext;

public class ContinuationImpl implements Continuation {
    public Continuation cachedIntercepted;
    public CoroutineContext savedContext;
}
