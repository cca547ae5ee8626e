// Compile-only stand-in for androidx.webkit.internal.WebViewGlueCommunicator's compat converter; no job reaches it
// (the WebView stand-in never reports algorithmic darkening).
package webcompat;

public final class GlueHolder {
    public static final GlueHolder INSTANCE = new GlueHolder();

    public Object converter;
}
