// Compile-only stand-in for kotlinx.coroutines JobSupport (invokeOnCompletion); no job reaches it.
package jobs;

public class WorkerImpl implements Worker {
    public Disposable registerCompletion(boolean onCancelling, boolean invokeImmediately, CompletionNode handler) {
        return null;
    }
}
