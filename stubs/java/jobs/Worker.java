// Compile-only stand-in for kotlinx.coroutines Job; no job reaches it.
package jobs;

public interface Worker {
}
