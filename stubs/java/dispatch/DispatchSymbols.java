// Compile-only stand-in for kotlinx.coroutines internal DispatchedContinuationKt (REUSABLE_CLAIMED); no job reaches it.
package dispatch;

import symbols.MarkerSymbol;

public final class DispatchSymbols {
    public static MarkerSymbol REUSABLE_CLAIMED;
}
