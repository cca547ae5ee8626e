// Compile-only stand-in for androidx.core ResourcesCompat.FontCallback (the font-retrieved callback); no job reaches it.
package androidx.activity.result;

import android.graphics.Typeface;

public interface i_2 {
    void c(Typeface typeface);
}
