// Stand-in for androidx.webkit.internal.WebViewGlueCommunicator's WebView-APK factory: its service-worker
// controller keeps the client handler it is given.
package webcompat;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.ServiceWorkerControllerBoundaryInterface;

public final class FactoryHolder {
    public static final FactoryHolder INSTANCE = new FactoryHolder();

    public volatile InvocationHandler serviceWorkerClient;

    private final ServiceWorkerControllerBoundaryInterface controller = new ServiceWorkerControllerBoundaryInterface() {
        @Override
        public void setServiceWorkerClient(InvocationHandler client) {
            serviceWorkerClient = client;
        }
    };

    private FactoryHolder() {}

    public final Object getServiceWorkerController() {
        return controller;
    }
}
