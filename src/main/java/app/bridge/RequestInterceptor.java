package app.bridge;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.galrirel.app.App;
import com.galrirel.app.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Answers WebView requests from local copies: files shared into the app under /__app_share/, and
 * GETs of the web app's files on a trusted host from webDir or the bundled assets when their hash
 * is the current one. Everything else returns null and goes to the network.
 */
public final class RequestInterceptor {
    private RequestInterceptor() {}

    public static WebResourceResponse intercept(MainActivity activity, WebResourceRequest request) {
        try {
            if (request == null || request.getUrl() == null || !"GET".equalsIgnoreCase(request.getMethod())) {
                return null;
            }
            Uri uri = request.getUrl();
            String path = uri.getPath();
            if (path == null) {
                return null;
            }
            if (path.startsWith("/__app_share/")) {
                return shared(activity, uri.getLastPathSegment());
            }
            if (!MainActivity.trustedHosts.contains(String.valueOf(uri.getHost()))) {
                return null;
            }
            String rel = path.replaceFirst("^/+", "");
            if (rel.isEmpty()) {
                return null;
            }
            String hash = WebAssets.currentHash(rel);
            if (hash == null) {
                return null;
            }
            String type = WebAssets.mimeTypeOf(rel);
            if (hash.equals(WebAssets.storedFiles.get(rel))) {
                File file = new File(WebAssets.webDir(activity), rel);
                if (file.isFile()) {
                    WebAssets.storedHits++;
                    return response(type, new FileInputStream(file));
                }
            }
            if (hash.equals(WebAssets.bundledFiles.get(rel))) {
                InputStream in = activity.getAssets().open("www/" + rel);
                WebAssets.bundledHits++;
                return response(type, in);
            }
            WebAssets.missCount++;
        } catch (Throwable ignored) {}
        return null;
    }

    /** A file from cacheDir/share with the type stored for it when it was shared. */
    private static WebResourceResponse shared(MainActivity activity, String name) throws Exception {
        if (name == null || name.isEmpty()) {
            return null;
        }
        File file = new File(new File(activity.getCacheDir(), "share"), name);
        if (!file.isFile()) {
            return null;
        }
        String type = App.getPrefs(activity).getString("share_type_" + name, "");
        if (type == null || type.isEmpty()) {
            type = WebAssets.mimeTypeOf(name);
        }
        return response(type, new FileInputStream(file));
    }

    private static WebResourceResponse response(String type, InputStream in) {
        String encoding = type.startsWith("text/") || type.endsWith("javascript") || type.endsWith("json")
                || type.endsWith("+xml") ? "utf-8" : null;
        return new WebResourceResponse(type, encoding, in);
    }
}
