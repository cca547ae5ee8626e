// Compile-only stand-in for kotlinx.coroutines IncompleteStateBox; no job reaches it.
package jobs;

public class IncompleteBox {
    public IncompleteState state;
}
