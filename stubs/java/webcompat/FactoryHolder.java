// Compile-only stand-in for androidx.webkit.internal.WebViewGlueCommunicator's WebView-APK factory; no job reaches it
// (the framework service-worker controller is used).
package webcompat;

public final class FactoryHolder {
    public static final FactoryHolder INSTANCE = new FactoryHolder();

    public Object getServiceWorkerController() {
        return null;
    }
}
