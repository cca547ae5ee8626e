// Compile-only stand-in for androidx.core EdgeEffectCompat.Api31Impl; no job reaches it.
package edge;

import android.widget.EdgeEffect;

public final class EdgeEffectApi31 {
    public static float getDistance(EdgeEffect edgeEffect) {
        return 0f;
    }

    public static float onPullDistance(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        return 0f;
    }
}
