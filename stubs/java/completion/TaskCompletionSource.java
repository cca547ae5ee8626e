// Compile-only stand-in for play-services-tasks TaskCompletionSource; no job reaches it.
package completion;

public class TaskCompletionSource {
    public Task task;

    public void setResult(Object result) {}

    public static class Task {
        public void setException(Exception e) {}
    }
}
