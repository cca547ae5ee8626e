// Compile-only stand-in for androidx.work ConstraintTrackingWorker log tag; no job reaches it.
package logging;

public final class Tags {
    public static String tag;
}
