// Compile-only stand-in for androidx.fragment FragmentStrictMode (default policy); no job reaches it.
package strict;

public final class StrictPolicy {
    public static PolicyTag defaultPolicy;
}
