// Compile-only stand-in for androidx.fragment DefaultSpecialEffectsController.TransitionInfo; no job reaches it.
package androidx.fragment.app;

import effects.FragmentKey;

public class TransitionInfo implements FragmentKey {
    @Override
    public void complete() {}
}
