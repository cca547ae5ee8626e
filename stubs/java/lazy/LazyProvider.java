// Compile-only stand-in for firebase-components OptionalProvider; no job reaches it.
package lazy;

import tasks.FutureNode;

public class LazyProvider {
    public static Object UNSET;
    public Object delegate;
    public FutureNode pending;
}
