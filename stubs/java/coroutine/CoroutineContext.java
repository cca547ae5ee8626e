// Compile-only stand-in for kotlin coroutines CoroutineContext; no job reaches it.
package coroutine;

public interface CoroutineContext {
    Object get(Object key);
}
