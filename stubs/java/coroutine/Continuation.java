// Compile-only stand-in for kotlin coroutines Continuation; no job reaches it.
package coroutine;

public interface Continuation {
}
