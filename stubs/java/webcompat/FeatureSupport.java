// Stand-in for androidx.webkit.internal.ApiFeature: one WebView feature, supported by the framework from an API
// level on and/or by the WebView APK's support-library glue.
package webcompat;

import android.os.Build;

public final class FeatureSupport {
    public final String name;
    /** First API level whose framework has the feature; 0 = never (WebView APK only). */
    public final int frameworkSdk;

    public FeatureSupport(String name, int frameworkSdk) {
        this.name = name;
        this.frameworkSdk = frameworkSdk;
    }

    public final boolean isSupportedByFramework() {
        return frameworkSdk > 0 && Build.VERSION.SDK_INT >= frameworkSdk;
    }

    /** The stand-in device WebView ships no support-library glue, so no feature comes from the WebView APK. */
    public final boolean isSupportedByWebView() {
        return false;
    }

    public final boolean isSupported() {
        return isSupportedByFramework() || isSupportedByWebView();
    }
}
