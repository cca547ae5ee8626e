// Stand-in for androidx.webkit.WebViewCompat.addDocumentStartJavaScript: the stand-in device WebView has no
// support-library glue, so like the library without the DOCUMENT_START_SCRIPT feature it throws.
package webviewcompat;

import android.webkit.WebView;

import java.util.Set;

public final class DocumentStartScripts {
    private DocumentStartScripts() {}

    public static void add(WebView webView, String script, Set<String> allowedOriginRules) {
        throw new UnsupportedOperationException(
                "This method is not supported by the current version of the framework and the current WebView APK");
    }
}
