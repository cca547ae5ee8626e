// Compile-only stand-in for androidx.fragment DefaultSpecialEffectsController transition info (complete); no job reaches it.
package effects;

public interface FragmentKey {
    void complete();
}
