// Compile-only stand-in for guava ListenableFuture; no job reaches it.
package listenable;

import java.util.concurrent.Future;

public interface ListenableFuture extends Future {
}
