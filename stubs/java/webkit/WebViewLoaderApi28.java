// Compile-only stand-in for androidx.webkit ApiHelperForP.getWebViewClassLoader; no job reaches it.
package webkit;

public final class WebViewLoaderApi28 {
    public static ClassLoader getWebViewClassLoader() {
        return null;
    }
}
