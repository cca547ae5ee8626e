// Compile-only stand-in for kotlinx.coroutines ScopeCoroutine (makeCompletingOnce); no job reaches it.
package scopes;

public class ScopedTask {
    public Object tryComplete(Object proposedUpdate) {
        return null;
    }
}
