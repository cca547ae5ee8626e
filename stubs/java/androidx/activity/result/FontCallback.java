// Compile-only stand-in for androidx.core ResourcesCompat.FontCallback (the font-retrieved callback); no job reaches it.
package androidx.activity.result;

import android.graphics.Typeface;

public interface FontCallback {
    void onFontRetrieved(Typeface typeface);
}
