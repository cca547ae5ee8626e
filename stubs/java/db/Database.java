// Compile-only stand-in for androidx.room RoomDatabase (invalidation tracker holder); no job reaches it.
package db;

public class Database {
    public InvalidationTracker tracker;
}
