// Compile-only stand-in for androidx.room InvalidationTracker.Observer; no job reaches it.
package db;

public class TableObserver {
}
