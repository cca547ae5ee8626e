// Compile-only stand-in for kotlin ArraysKt.joinToString; no job reaches it.
package arrays;

public final class ArrayStrings {
    public static String joinToString(String[] array) {
        return null;
    }
}
