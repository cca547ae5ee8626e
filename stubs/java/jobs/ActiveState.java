// Compile-only stand-in for kotlinx.coroutines Active; no job reaches it.
package jobs;

public final class ActiveState {
    public static ActiveState INSTANCE;
}
