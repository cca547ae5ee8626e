// Compile-only stand-in for kotlinx.coroutines internal Symbol; no job reaches it.
package symbols;

public class MarkerSymbol {
}
