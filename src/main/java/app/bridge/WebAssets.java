package app.bridge;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.galrirel.app.App;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The web app's files: those bundled in the APK (assets www/), those downloaded into webDir, and
 * the live manifest from the server ({build, files{relPath: sha1}}) that says which are current.
 */
public final class WebAssets {
    /** relPath -> hash from the bundled assets www/manifest.json. */
    public static final Map<String, String> bundledFiles = new ConcurrentHashMap<>();
    /** relPath -> sha1 of the files downloaded into webDir (mirrors webDir/.index.json). */
    public static final Map<String, String> storedFiles = new ConcurrentHashMap<>();
    /** Files of the live manifest last applied; null until one is known. */
    public static volatile Map<String, String> liveManifest;
    /** Build id of the live manifest last applied; "" when none. */
    public static volatile String webRoot = "";
    /** Set when a sync found files to download and left them for after the UI is ready. */
    public static volatile boolean updatePending;

    /** Requests served from the bundle, from webDir, and requests for known files that could not be served. */
    public static volatile int bundledHits;
    public static volatile int storedHits;
    public static volatile int missCount;

    private static final Map<String, String> EXTRA_TYPES = new HashMap<>();

    static {
        EXTRA_TYPES.put("html", "text/html");
        EXTRA_TYPES.put("htm", "text/html");
        EXTRA_TYPES.put("js", "application/javascript");
        EXTRA_TYPES.put("mjs", "application/javascript");
        EXTRA_TYPES.put("css", "text/css");
        EXTRA_TYPES.put("json", "application/json");
        EXTRA_TYPES.put("webmanifest", "application/manifest+json");
        EXTRA_TYPES.put("svg", "image/svg+xml");
        EXTRA_TYPES.put("png", "image/png");
        EXTRA_TYPES.put("jpg", "image/jpeg");
        EXTRA_TYPES.put("jpeg", "image/jpeg");
        EXTRA_TYPES.put("gif", "image/gif");
        EXTRA_TYPES.put("webp", "image/webp");
        EXTRA_TYPES.put("ico", "image/x-icon");
        EXTRA_TYPES.put("woff", "font/woff");
        EXTRA_TYPES.put("woff2", "font/woff2");
        EXTRA_TYPES.put("ttf", "font/ttf");
        EXTRA_TYPES.put("wasm", "application/wasm");
        EXTRA_TYPES.put("mp3", "audio/mpeg");
        EXTRA_TYPES.put("mp4", "video/mp4");
        EXTRA_TYPES.put("txt", "text/plain");
        EXTRA_TYPES.put("pdf", "application/pdf");
    }

    private WebAssets() {}

    /** Folder of the downloaded web files. */
    public static File webDir(Context context) {
        return new File(context.getFilesDir(), "web");
    }

    /** Adds the path of every file under dir, relative to root with '/' separators, to out. */
    public static void collectFiles(File root, File dir, Set<String> out) {
        File[] entries = dir.listFiles();
        if (entries == null) {
            return;
        }
        String rootPath = root.getAbsolutePath();
        for (File f : entries) {
            if (f.isDirectory()) {
                collectFiles(root, f, out);
            } else if (f.isFile()) {
                String rel = f.getAbsolutePath().substring(rootPath.length());
                out.add(rel.replace(File.separatorChar, '/').replaceFirst("^/+", ""));
            }
        }
    }

    public static void deleteRecursive(File file) {
        if (file == null) {
            return;
        }
        File[] entries = file.listFiles();
        if (entries != null) {
            for (File f : entries) {
                deleteRecursive(f);
            }
        }
        file.delete();
    }

    /** 40-char lowercase hex SHA-1. */
    public static String sha1Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder sb = new StringBuilder(40);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** MIME type from the name's extension; application/octet-stream when unknown. */
    public static String mimeTypeOf(String name) {
        if (name != null) {
            String path = name;
            int q = path.indexOf('?');
            if (q >= 0) {
                path = path.substring(0, q);
            }
            int dot = path.lastIndexOf('.');
            if (dot >= 0 && dot > path.lastIndexOf('/')) {
                String ext = path.substring(dot + 1).toLowerCase(Locale.ROOT);
                String type = EXTRA_TYPES.get(ext);
                if (type != null) {
                    return type;
                }
                try {
                    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                } catch (Throwable ignored) {}
                if (type != null) {
                    return type;
                }
            }
        }
        return "application/octet-stream";
    }

    /**
     * Applies a live manifest JSON text {build, files}; a malformed text changes nothing.
     * True when it was applied.
     */
    public static boolean applyLiveManifest(String json) {
        try {
            JSONObject manifest = new JSONObject(json);
            JSONObject files = manifest.optJSONObject("files");
            if (files == null) {
                return false;
            }
            Map<String, String> map = new HashMap<>();
            Iterator<String> keys = files.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, files.optString(key).toLowerCase(Locale.ROOT));
            }
            liveManifest = map;
            webRoot = manifest.optString("build", "");
            return true;
        } catch (Throwable t) {
            Log.w("TalklyApp", "live manifest", t);
            return false;
        }
    }

    /** The hash the current build wants for relPath: the live manifest's, else the bundled one. */
    public static String currentHash(String relPath) {
        Map<String, String> live = liveManifest;
        if (live != null) {
            return live.get(relPath);
        }
        return bundledFiles.get(relPath);
    }

    /**
     * Fetches the live manifest (GET /inc/app_manifest.php), applies and stores it (pref
     * live_manifest), and downloads the files that are neither current in the bundle nor in
     * webDir - now, or after the UI is ready when deferDownloads is set (updatePending). Returns
     * the build id, or "" when the manifest could not be fetched.
     */
    public static String syncManifest(Context context, boolean deferDownloads) {
        String[] reply = NetUtil.sendRequest(context, "GET", "/inc/app_manifest.php", null);
        if (!"200".equals(reply[0])) {
            return "";
        }
        if (!applyLiveManifest(reply[1])) {
            return "";
        }
        String build = webRoot;
        App.getPrefs(context).edit().putString("live_manifest", reply[1]).apply();
        if (countMissing() > 0) {
            if (deferDownloads) {
                updatePending = true;
            } else {
                logSyncStatus(context, downloadMissing(context));
            }
        }
        return build;
    }

    private static int countMissing() {
        Map<String, String> live = liveManifest;
        if (live == null) {
            return 0;
        }
        int missing = 0;
        for (Map.Entry<String, String> e : live.entrySet()) {
            if (!e.getValue().equals(storedFiles.get(e.getKey())) && !e.getValue().equals(bundledFiles.get(e.getKey()))) {
                missing++;
            }
        }
        return missing;
    }

    /**
     * Downloads every live-manifest file that is not current in the bundle or webDir, checks its
     * SHA-1 and stores it; rewrites webDir/.index.json. Returns {downloaded, failed}.
     */
    public static int[] downloadMissing(Context context) {
        Map<String, String> live = liveManifest;
        int[] result = new int[2];
        if (live == null) {
            return result;
        }
        File dir = webDir(context);
        for (Map.Entry<String, String> e : live.entrySet()) {
            String rel = e.getKey();
            String hash = e.getValue();
            if (hash.equals(storedFiles.get(rel)) || hash.equals(bundledFiles.get(rel))) {
                continue;
            }
            try {
                File target = new File(dir, rel);
                byte[] data = NetUtil.downloadBytes(context, "/" + rel.replaceFirst("^/+", ""), 50_000_000);
                if (data == null || !hash.equals(sha1Hex(data))) {
                    result[1]++;
                    continue;
                }
                target.getParentFile().mkdirs();
                File part = new File(target.getPath() + ".part");
                try (FileOutputStream out = new FileOutputStream(part)) {
                    out.write(data);
                }
                if (!part.renameTo(target)) {
                    part.delete();
                    result[1]++;
                    continue;
                }
                storedFiles.put(rel, hash);
                result[0]++;
            } catch (Throwable t) {
                result[1]++;
            }
        }
        if (result[0] > 0) {
            try {
                dir.mkdirs();
                JSONObject index = new JSONObject();
                for (Map.Entry<String, String> e : storedFiles.entrySet()) {
                    index.put(e.getKey(), e.getValue());
                }
                try (FileOutputStream out = new FileOutputStream(new File(dir, ".index.json"))) {
                    out.write(index.toString().getBytes("UTF-8"));
                }
            } catch (Throwable t) {
                Log.w("TalklyApp", "web index", t);
            }
        }
        return result;
    }

    public static void logSyncStatus(Context context, int[] result) {
        Log.i("TalklyApp", "web sync build " + webRoot + ": " + result[0] + " downloaded, " + result[1] + " failed, "
                + storedFiles.size() + " stored, " + bundledFiles.size() + " bundled");
    }
}
