// Stand-in for androidx.webkit.internal.ApiHelperForN (service-worker part) with FrameworkServiceWorkerClient:
// the framework ServiceWorkerController and a client that forwards shouldInterceptRequest to the compat client.
package webcompat;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.lang.reflect.Method;

public final class FrameworkWorkers {
    private FrameworkWorkers() {}

    /** The framework controller, or null where the device has no WebView provider (the host). */
    public static ServiceWorkerController getController() {
        try {
            return ServiceWorkerController.getInstance();
        } catch (Throwable t) {
            return null;
        }
    }

    /** client: a framework ServiceWorkerClient, or any object with shouldInterceptRequest(WebResourceRequest). */
    public static void setClient(ServiceWorkerController controller, final Object client) {
        if (controller == null) return;
        if (client instanceof ServiceWorkerClient) {
            controller.setServiceWorkerClient((ServiceWorkerClient) client);
            return;
        }
        controller.setServiceWorkerClient(new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                return intercept(client, request);
            }
        });
    }

    public static WebResourceResponse intercept(Object client, WebResourceRequest request) {
        if (client instanceof ServiceWorkerClient) {
            return ((ServiceWorkerClient) client).shouldInterceptRequest(request);
        }
        try {
            Method m = client.getClass().getMethod("shouldInterceptRequest", WebResourceRequest.class);
            return (WebResourceResponse) m.invoke(client, request);
        } catch (Throwable t) {
            return null;
        }
    }
}
