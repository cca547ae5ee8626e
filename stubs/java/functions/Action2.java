// Compile-only stand-in for kotlin Function2; no job reaches it.
package functions;

public interface Action2 {
    Object call(Object p1, Object p2);
}
