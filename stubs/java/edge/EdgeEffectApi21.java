// Compile-only stand-in for androidx.core EdgeEffectCompat.Api21Impl; no job reaches it.
package edge;

import android.widget.EdgeEffect;

public final class EdgeEffectApi21 {
    public static void onPull(EdgeEffect edgeEffect, float deltaDistance, float displacement) {}
}
