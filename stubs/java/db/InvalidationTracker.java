// Compile-only stand-in for androidx.room InvalidationTracker (observer map); no job reaches it.
package db;

public class InvalidationTracker {
    public Iterable observerMap;
}
