// Compile-only stand-in for kotlinx.coroutines Incomplete; no job reaches it.
package jobs;

public class IncompleteState {
}
