// Compile-only stand-in for kotlin Function2 (suspend block); no job reaches it.
package functions;

public interface BlockFunction {
}
