// Compile-only stand-in for kotlinx.coroutines JobSupport COMPLETING_WAITING_CHILDREN marker; no job reaches it.
package jobs;

public final class States {
    public static Object PENDING;
}
