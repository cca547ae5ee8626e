// Compile-only stand-in for androidx.room build constants; no job reaches it.
package db;

public final class BuildInfo {
    public static int version;
}
