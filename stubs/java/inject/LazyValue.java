// Compile-only stand-in for firebase-components Provider; no job reaches it.
package inject;

public interface LazyValue {
    Object get();
}
