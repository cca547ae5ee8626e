// Compile-only stand-in for firebase-components OptionalProvider deferred handler; no job reaches it.
package tasks;

public class FutureNode {
}
