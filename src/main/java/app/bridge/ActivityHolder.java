package app.bridge;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.base.ActivityAwareBase;

import com.galrirel.app.MainActivity;

/**
 * Holds the MainActivity it was built with; service-worker fetches go through RequestInterceptor.
 */
public final class ActivityHolder extends ActivityAwareBase {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return RequestInterceptor.intercept(activity, request);
    }
}
