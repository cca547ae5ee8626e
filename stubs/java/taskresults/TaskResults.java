// Compile-only stand-in for play-services-tasks Tasks.forResult; no job reaches it.
package taskresults;

public final class TaskResults {
    public static Object completed(Object result) {
        return null;
    }
}
