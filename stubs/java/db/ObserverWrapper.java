// Compile-only stand-in for androidx.room InvalidationTracker.ObserverWrapper; no job reaches it.
package db;

public class ObserverWrapper {
}
