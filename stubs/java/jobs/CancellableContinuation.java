// Compile-only stand-in for kotlinx.coroutines CancellableContinuationImpl; no job reaches it.
package jobs;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import coroutine.Continuation;

public class CancellableContinuation implements Continuation {
    public static AtomicReferenceFieldUpdater STATE;
    public static AtomicIntegerFieldUpdater DECISION;

    public CancellableContinuation(int resumeMode, Continuation delegate) {}

    /**
     * Does nothing; the library disposes the parent job's handle here.
     */
    public void detachChild() {}
}
