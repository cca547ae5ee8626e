// Compile-only stand-in for kotlin coroutines BaseContinuationImpl.create; no job reaches it.
package continuations;

import coroutine.Continuation;

public interface InvokeBlock {
    Continuation create(Object value, Continuation completion);
}
