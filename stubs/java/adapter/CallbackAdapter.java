// Stand-in for androidx.webkit.internal.ServiceWorkerClientAdapter: the boundary-side client over the app's
// compat client (kind = the merged-class selector, 16 for this adapter).
package adapter;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import webcompat.FrameworkWorkers;

public final class CallbackAdapter {
    public final int kind;
    public final Object client;

    public CallbackAdapter(int kind, Object client) {
        this.kind = kind;
        this.client = client;
    }

    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return FrameworkWorkers.intercept(client, request);
    }
}
