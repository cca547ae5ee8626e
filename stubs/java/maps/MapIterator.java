// Compile-only stand-in for androidx.arch.core SafeIterableMap iterator; no job reaches it.
package maps;

public interface MapIterator {
    boolean hasNext();

    Object next();
}
