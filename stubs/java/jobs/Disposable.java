// Compile-only stand-in for kotlinx.coroutines DisposableHandle; no job reaches it.
package jobs;

public interface Disposable {
}
