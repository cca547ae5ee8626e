// Compile-only stand-in for androidx.fragment SpecialEffectsController.Operation; no job reaches it.
package androidx.fragment.app;

public class Operation {
}
