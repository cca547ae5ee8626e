// Compile-only stand-in for androidx.work ConstraintListener; no job reaches it.
package listeners;

public interface ChangeListener {
    void onChanged(Object state);
}
