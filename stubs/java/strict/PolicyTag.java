// Compile-only stand-in for androidx.fragment FragmentStrictMode.Policy; no job reaches it.
package strict;

public class PolicyTag {
}
