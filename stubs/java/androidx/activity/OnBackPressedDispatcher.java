// Stand-in for androidx.activity.OnBackPressedDispatcher (addCallback takes the owning activity); the most
// recently added enabled callback handles a back press.
package androidx.activity;

import android.app.Activity;

import java.util.ArrayList;

public final class OnBackPressedDispatcher {
    private final ArrayList<OnBackPressedCallback> callbacks = new ArrayList<>();

    public final void addCallback(Activity owner, OnBackPressedCallback callback) {
        if (owner.isDestroyed()) return;
        callbacks.add(callback);
    }

    public final boolean hasEnabledCallbacks() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).isEnabled()) return true;
        }
        return false;
    }

    /** Runs the last enabled callback; returns false when none is enabled. */
    public final boolean onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            OnBackPressedCallback cb = callbacks.get(i);
            if (cb.isEnabled()) {
                cb.handleOnBackPressed();
                return true;
            }
        }
        return false;
    }

    /** The owner was destroyed: its callbacks go away. */
    public final void clear() {
        callbacks.clear();
    }
}
