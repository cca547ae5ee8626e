// Stand-in for androidx.webkit ServiceWorkerClientCompat: the client a service-worker controller
// asks about each service-worker fetch.
package app.base;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

public abstract class ActivityAwareBase {
    /** Null lets the service worker fetch from the network. */
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return null;
    }
}
