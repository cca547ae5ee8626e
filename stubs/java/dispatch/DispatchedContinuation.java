// Compile-only stand-in for kotlinx.coroutines internal DispatchedContinuation; no job reaches it.
package dispatch;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import continuations.ContinuationImpl;
import coroutine.Continuation;
import jobs.Dispatcher;

public class DispatchedContinuation implements Continuation {
    public static AtomicReferenceFieldUpdater REUSABLE_CONTINUATION;

    public DispatchedContinuation(Dispatcher dispatcher, ContinuationImpl continuation) {}
}
