// Compile-only stand-in for kotlin Function1; no job reaches it.
package functions;

public interface Action1 {
    Object call(Object p1);
}
