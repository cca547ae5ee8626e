// Compile-only stand-in for androidx.work ConstraintTracker (current state); no job reaches it.
package registry;

public class ListenerRegistry {
    public Object state;
}
