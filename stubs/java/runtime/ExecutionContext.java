// Compile-only stand-in for kotlin CoroutineContext (the name WebShellUtils uses; same type as coroutine.CoroutineContext); no job reaches it.
package runtime;

import coroutine.CoroutineContext;

public interface ExecutionContext extends CoroutineContext {
}
