package render;

import android.webkit.WebView;

/** API-26 WebView setting applied once the WebView exists. */
public final class RendererTweaks {
    private RendererTweaks() {}

    /** Keeps the renderer at important priority, also while the app is in the background. */
    public static void apply(WebView webView) {
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
    }
}
