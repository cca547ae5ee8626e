// Compile-only stand-in for kotlin reflect KClass; no job reaches it.
package reflect;

public interface KClassRef {
}
