// Stand-in for androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener.
package viewcompat;

import android.view.View;
import android.view.WindowInsets;

public final class InsetsListeners {
    private InsetsListeners() {}

    public static void set(View view, final InsetsListener listener) {
        if (listener == null) {
            view.setOnApplyWindowInsetsListener(null);
            return;
        }
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                WindowInsetsCompat result = listener.onApplyWindowInsets(v, new WindowInsetsCompat(insets));
                WindowInsets out = result == null ? null : result.toWindowInsets();
                // A null result here consumes the system-window insets, while androidx calls
                // toWindowInsets() on the result directly.
                return out != null ? out : insets.consumeSystemWindowInsets();
            }
        });
    }
}
