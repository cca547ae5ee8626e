// Compile-only stand-in for androidx.fragment FragmentStrictMode Violation; no job reaches it.
package strict;

public class StrictViolation extends RuntimeException {
}
