// Compile-only stand-in for firebase-components LazySet; no job reaches it.
package lazy;

import java.util.Set;

public class LazyHolder {
    public Set values;
    public Set pendingProviders;
}
