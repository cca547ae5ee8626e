// Stand-in for androidx.webkit.WebViewFeature.isFeatureSupported.
package features;

import webcompat.FeatureSupport;
import webcompat.Features;

public final class WebFeatureCheck {
    private WebFeatureCheck() {}

    public static boolean isSupported(String feature) {
        FeatureSupport f = Features.find(feature);
        // An unknown feature name gives false here, where the library throws.
        return f != null && f.isSupported();
    }
}
