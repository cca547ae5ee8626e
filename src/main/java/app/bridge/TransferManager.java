/*
 * Runs media transfers for the web client: downloads of remote media into app storage, and chunked
 * uploads of files staged by the client, each reporting progress through sendEvent as small JSON
 * envelopes tagged "dl" or "up". enqueueDownload queues a job in the downloads map and runDownload
 * executes it, recording each finished file in a JSON registry in internal storage that is cached
 * in registryCache and scoped by media owner. An upload is staged with startUpload and
 * appendUploadChunk, then marked ready by commitUpload, then sent by runUpload. The upload
 * manifest is persisted in preferences by saveUploads and read back once by loadUploads.
 * TransferService.launch is called after work is queued or committed.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.galrirel.app.App;
import com.galrirel.app.MainActivity;
import com.galrirel.app.TransferService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native media download and chunked upload engine behind the web client's transfer bridge.
 *
 * Download and upload progress/done/fail events are pushed into MainActivity.activeInstance
 * via runScriptOnUi and surface through the client's SECX_MediaDL._nat dispatcher.
 */
public abstract class TransferManager {

    // ── Downloads ─────────────────────────────────────────────────────────────────────────────
    public static final ConcurrentHashMap<String, DownloadJob> downloads = new ConcurrentHashMap<>();

    /**
     * Returns false only for a missing id or url; otherwise it returns true, whether the url is
     * already registered for the current owner, the id is already queued, or a new job is queued.
     */
    public static boolean enqueueDownload(MainActivity a, String id, String url, String name, String mime, String kind, boolean save) {
        if (id == null || id.isEmpty() || url == null || url.isEmpty()) return false;
        // Already downloaded for this owner: report it as done right away.
        TransferRecord rec = findTransfer(a, url);
        // The done event uses the recorded size for both done and total, so the client sees a
        // complete transfer, e.g. d=t=4096 for a 4096-byte file.
        if (rec != null) {
            sendEvent(progressEvent(rec.size, rec.size, id, url, "done"));
            return true;
        }
        if (downloads.containsKey(id)) return true; // idempotent enqueue by job id
        DownloadJob job = new DownloadJob();
        job.id = id; job.url = url;
        // Null name, mime and kind become "" so later code can call string methods on them without
        // null checks.
        job.name = name == null ? "" : name; job.mime = mime == null ? "" : mime;
        job.kind = kind == null ? "" : kind; job.saveToGallery = save;
        // The owner is captured when the job is queued, so the registry entry runDownload writes
        // belongs to that owner even if the preference changes before the download ends.
        job.owner = getMediaOwner(a);
        downloads.put(id, job);
        // The queued event carries zero progress; runDownload sends "run" events once it actually
        // starts.
        sendEvent(progressEvent(0, 0, id, url, "queued"));
        TransferService.launch(a);
        return true;
    }

    /**
     * Snapshot of the jobs still in the downloads map as a JSON array. Jobs leave the map when
     * they finish, fail or are cancelled, so completed downloads do not appear here. The total
     * stays 0 until the server reports a positive content length, and any JSON error yields "[]".
     */
    public static String listDownloadsJson() {
        try {
            org.json.JSONArray arr = new org.json.JSONArray();
            for (DownloadJob j : downloads.values()) {
                JSONObject o = new JSONObject();
                o.put("k", "dl"); o.put("id", j.id); o.put("url", j.url);
                o.put("st", j.running ? "run" : "queued");
                o.put("d", j.bytesDone); o.put("t", j.totalBytes);
                arr.put(o);
            }
            return arr.toString();
        } catch (Throwable e) { return "[]"; }
    }

    // Current media owner from the app preferences, "" when unavailable.
    public static String getMediaOwner(MainActivity a) {
        try { return App.getPrefs(a).getString("media_owner", ""); }
        catch (Throwable e) { return ""; }
    }

    // ── Internal-storage download registry (~/files/transfers_registry.json) ──────────────────
    // Entries: {url,file,size,ts,kind,name,mime,owner}.
    public static ArrayList<TransferRecord> registryCache = null;

    /**
     * Loads the registry lazily: the first call reads transfers_registry.json, and later calls
     * return the same cached list, which callers edit in place and persist with saveRegistry. It
     * is synchronized on the class, the same monitor as the synchronized blocks that edit the
     * list. A missing or unreadable file gives an empty list rather than an error.
     */
    public static synchronized List<TransferRecord> loadRegistry(Context c) {
        if (registryCache != null) return registryCache;
        List<TransferRecord> list = new ArrayList<>();
        try {
            File f = new File(c.getFilesDir(), "transfers_registry.json");
            if (f.isFile()) {
                try (java.io.FileInputStream fis = new java.io.FileInputStream(f)) {
                    list = parseRegistry(NetUtil.readStream(fis));
                }
            }
        } catch (Throwable ignored) {}
        // Heal orphaned registry entries (file removed externally) so no dangling UI/open targets.
        ArrayList<TransferRecord> owned = new ArrayList<>();
        // Keeps only entries whose stored path is non-empty and still names an existing file. For
        // example, an entry whose file the user deleted is dropped from the cache, and it is
        // removed from disk at the next saveRegistry.
        for (TransferRecord t : list) if (!t.file.isEmpty() && new File(t.file).isFile()) owned.add(t);
        registryCache = owned;
        return registryCache;
    }

    /**
     * Writes the cached list to a ".part" sibling first and then renames it over the registry, so
     * an interrupted write leaves the previous file intact. If the rename fails, the temp file is
     * deleted and the old registry stays as it was. Both callers call loadRegistry first, so the
     * cache holds the current list.
     */
    public static synchronized void saveRegistry(Context c) {
        try {
            File f = new File(c.getFilesDir(), "transfers_registry.json");
            File tmp = new File(f.getPath() + ".part");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(serializeRegistry(registryCache).getBytes("UTF-8"));
            }
            if (!tmp.renameTo(f)) tmp.delete();
        } catch (Throwable ignored) {}
    }

    /**
     * Parsing is tolerant: null or empty input gives an empty list, non-object elements are
     * skipped, and missing fields default to "" or 0 through the opt getters. Entries without a
     * url are dropped, and a malformed document yields an empty list.
     */
    public static ArrayList<TransferRecord> parseRegistry(String raw) {
        ArrayList<TransferRecord> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(raw == null || raw.isEmpty() ? "[]" : raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                TransferRecord t = new TransferRecord();
                t.url = o.optString("url"); t.file = o.optString("file");
                t.size = o.optLong("size"); t.timestamp = o.optLong("ts");
                t.kind = o.optString("kind"); t.name = o.optString("name");
                t.mime = o.optString("mime"); t.owner = o.optString("owner");
                if (!t.url.isEmpty()) list.add(t);
            }
        } catch (Throwable ignored) {}
        return list;
    }

    /**
     * Writes the same keys that parseRegistry reads, with the timestamp under "ts", so the two
     * round-trip.
     */
    public static String serializeRegistry(List<TransferRecord> list) {
        try {
            JSONArray arr = new JSONArray();
            for (TransferRecord t : list) {
                JSONObject o = new JSONObject();
                o.put("url", t.url); o.put("file", t.file); o.put("size", t.size);
                o.put("ts", t.timestamp); o.put("kind", t.kind);
                o.put("name", t.name); o.put("mime", t.mime); o.put("owner", t.owner);
                arr.put(o);
            }
            return arr.toString();
        } catch (Throwable e) { return "[]"; }
    }

    /**
     * Matches on both url and owner. The same url downloaded under two owners therefore yields two
     * separate records, and a lookup under one owner never returns the other's.
     */
    public static synchronized TransferRecord findTransfer(MainActivity a, String url) {
        String owner = getMediaOwner(a);
        for (TransferRecord t : loadRegistry(a)) if (t.url.equals(url) && t.owner.equals(owner)) return t;
        return null;
    }

    /**
     * Lists only the current owner's records and exposes just url, size and ts; local file paths
     * are not included.
     */
    public static synchronized String listTransfersJson(MainActivity a) {
        try {
            String owner = getMediaOwner(a);
            JSONArray arr = new JSONArray();
            for (TransferRecord t : loadRegistry(a)) {
                if (!t.owner.equals(owner)) continue;
                JSONObject o = new JSONObject();
                o.put("url", t.url); o.put("size", t.size); o.put("ts", t.timestamp);
                arr.put(o);
            }
            return arr.toString();
        } catch (Throwable e) { return "[]"; }
    }

    /**
     * Totals the current owner's records. For example, files of 1000 and 2500 bytes give
     * {"bytes":3500,"count":2}. Sizes come from the registry, not from the files on disk.
     */
    public static synchronized String getTransferSummary(MainActivity a) {
        try {
            String owner = getMediaOwner(a); long bytes = 0; int n = 0;
            for (TransferRecord t : loadRegistry(a)) if (t.owner.equals(owner)) { bytes += t.size; n++; }
            JSONObject o = new JSONObject(); o.put("bytes", bytes); o.put("count", n); return o.toString();
        } catch (Throwable e) { return "{}"; }
    }

    /**
     * Deletes the stored file and its registry entry for the current owner and persists the change
     * at once. It returns false for a null url or when no record matches. Only the first match is
     * removed before returning.
     */
    public static boolean removeTransfer(MainActivity a, String url) {
        if (url == null) return false;
        String owner = getMediaOwner(a);
        // This is the same monitor the synchronized static methods use, so iteration and removal
        // cannot interleave with runDownload's registry update.
        synchronized (TransferManager.class) {
            List<TransferRecord> list = loadRegistry(a);
            Iterator<TransferRecord> it = list.iterator();
            while (it.hasNext()) {
                TransferRecord t = it.next();
                if (t.url.equals(url) && t.owner.equals(owner)) {
                    try { new File(t.file).delete(); } catch (Throwable ignored) {}
                    it.remove(); saveRegistry(a); return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens a recorded download in another app through a content URI from the "<package>.files"
     * FileProvider authority, granting read access to the receiving app. The type is taken from
     * the mime argument if given, otherwise the recorded mime, otherwise a guess from the file
     * name by WebAssets.mimeTypeOf. Returns false when there is no record, the file is gone, no
     * activity can handle the intent, or anything throws.
     */
    public static boolean openTransfer(MainActivity a, String url, String mime) {
        try {
            TransferRecord t = findTransfer(a, url);
            if (t == null) return false;
            File f = new File(t.file);
            if (!f.isFile()) return false;
            Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".files", f);
            String type = (mime == null || mime.isEmpty()) ? t.mime : mime;
            if (type == null || type.isEmpty()) type = WebAssets.mimeTypeOf(f.getName());
            Intent it = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Checking resolveActivity first reports "no viewer installed" as false instead of
            // letting startActivity throw.
            if (a.getPackageManager().resolveActivity(it, 0) == null) return false;
            a.startActivity(it);
            return true;
        } catch (Throwable e) { return false; }
    }

    /**
     * Describes the active network as {"type","roaming","metered"}. A missing service, no active
     * network, no capabilities or any error all report type "none", not roaming, and metered, so
     * missing information is reported as metered.
     */
    public static String getNetworkInfo(MainActivity a) {
        try {
            ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return networkJson("none", false, true);
            Network net = cm.getActiveNetwork();
            NetworkCapabilities nc = net == null ? null : cm.getNetworkCapabilities(net);
            if (nc == null) return networkJson("none", false, true);
            // Transports are tested in the order wifi, ethernet, cellular, and the first match
            // wins. A network with none of these three reports "none".
            String type = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                    : nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet"
                    : nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : "none";
            boolean metered = !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            // The NOT_ROAMING capability exists only from API 24 (N); on older releases roaming is
            // always reported as false.
            boolean roaming = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
            return networkJson(type, roaming, metered);
        } catch (Throwable e) { return networkJson("none", false, true); }
    }

    public static String networkJson(String type, boolean roaming, boolean metered) {
        try { JSONObject o = new JSONObject(); o.put("type", type); o.put("roaming", roaming); o.put("metered", metered); return o.toString(); }
        catch (Throwable e) { return "{\"type\":\"none\"}"; }
    }

    /**
     * Performs one download on the calling thread. It streams the response into a ".part" file
     * under a "secxmedia" directory and renames it into place only after the whole body has
     * arrived. App-specific external storage is used when available, otherwise internal files. On
     * success it records the file in the registry, optionally scans it into the gallery and sends
     * "done"; a failure deletes the partial file and sends "fail"; a cancellation deletes it
     * without an event.
     */
    public static void runDownload(Context ctx, DownloadJob job) {
        job.running = true;
        File dir;
        try { dir = ctx.getExternalFilesDir(null); } catch (Throwable e) { dir = null; }
        if (dir == null) dir = ctx.getFilesDir();
        dir = new File(dir, "secxmedia");
        if (!dir.isDirectory()) dir.mkdirs();

        String nm = job.name, u = job.url, mime = job.mime;
        String ext = "";
        // Extension from the name first, then the URL (query stripped).
        for (String cand : new String[]{nm == null ? "" : nm, u == null ? "" : u}) {
            int q = cand.indexOf('?'); if (q >= 0) cand = cand.substring(0, q);
            int dot = cand.lastIndexOf('.');
            if (dot >= 0 && dot > cand.lastIndexOf('/')) {
                String e = cand.substring(dot + 1).toLowerCase();
                if (e.matches("[a-z0-9]{1,8}")) { ext = e; break; }
            }
        }
        // The mime fallback tests substrings in a fixed order, so "image/jpeg" gives "jpg" and
        // "audio/mpeg" gives "mp3". Anything unmatched leaves the file without an extension.
        if (ext.isEmpty() && mime != null) {
            if (mime.contains("jpeg")) ext = "jpg"; else if (mime.contains("png")) ext = "png";
            else if (mime.contains("mp4")) ext = "mp4"; else if (mime.contains("mpeg")) ext = "mp3";
            else if (mime.contains("pdf")) ext = "pdf"; else if (mime.contains("webp")) ext = "webp";
        }
        // The file id is the SHA-1 hex of the url. If hashing fails, the String hash with the sign
        // bit masked off gives a non-negative decimal, so the name has no minus sign. The same url
        // with the same extension always maps to the same output file.
        String id; try { id = WebAssets.sha1Hex((u == null ? "" : u).getBytes("UTF-8")); } catch (Throwable e) { id = String.valueOf((u == null ? "" : u).hashCode() & 0x7fffffff); }
        File out = new File(dir, "m_" + id + (ext.isEmpty() ? "" : "." + ext));
        File tmp = new File(out.getPath() + ".part");

        java.net.HttpURLConnection conn = null;
        try {
            sendEvent(progressEvent(0, 0, job.id, job.url, "run"));
            // A target that does not start with "http" is treated as relative: leading slashes are
            // stripped and the rest is appended to NetUtil.url("/"). For example, "//up/a.png"
            // becomes that root plus "up/a.png".
            String target = job.url.startsWith("http") ? job.url : (NetUtil.url("/") + job.url.replaceFirst("^/+", ""));
            java.net.URL targetUrl = new java.net.URL(target);
            conn = (java.net.HttpURLConnection) targetUrl.openConnection();
            // The open connection is stored on the job's public field while the download runs.
            job.conn = conn;
            conn.setConnectTimeout(15000); conn.setReadTimeout(60000);
            conn.setRequestProperty("User-Agent", NetUtil.userAgent(ctx));
            // Cookies are attached only when isChatOrigin accepts the target, so other hosts get
            // no session cookie. Referer is set for every target.
            if (isChatOrigin(targetUrl)) {
                String cookie = NetUtil.buildCookieHeader(ctx);
                if (!cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
            }
            conn.setRequestProperty("Referer", NetUtil.url("/"));
            int code = conn.getResponseCode();
            // Only status 200 counts as success; any other status, including 206 or 304, goes to
            // the fail path.
            if (code != 200) throw new Exception("HTTP " + code);
            long total = conn.getContentLength();
            // A missing or non-positive Content-Length leaves totalBytes at 0. Both the progress
            // events and the short-read check below treat 0 as an unknown length.
            job.totalBytes = total > 0 ? total : 0;
            long done = 0, lastEmit = 0;
            try (java.io.InputStream in = conn.getInputStream();
                 java.io.FileOutputStream fo = new java.io.FileOutputStream(tmp)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) {
                    // Cancellation is checked after each read returns and before its bytes are
                    // written, so a cancelled job stops within one 64 KiB buffer.
                    if (job.cancelled) throw new InterruptedException("cancelled");
                    fo.write(buf, 0, n); done += n; job.bytesDone = done;
                    long now = System.currentTimeMillis();
                    // Progress events are throttled. After an event at time T, reads at T+50 and
                    // T+100 ms send nothing, and one at T+130 ms sends an event. The first read
                    // always emits, because lastEmit starts at 0.
                    if (now - lastEmit > 120) { sendEvent(progressEvent(done, job.totalBytes, job.id, job.url, "run")); lastEmit = now; }
                }
            }
            // This check is repeated after the loop because a cancel that arrives during the final
            // read would otherwise let the file be committed.
            if (job.cancelled) throw new InterruptedException("cancelled");
            // With a known length, a body that ended early (for example 900 of 1000 bytes) is
            // rejected rather than stored truncated. Bodies of unknown length are accepted as
            // received.
            if (job.totalBytes > 0 && done != job.totalBytes) throw new Exception("short read");
            if (!tmp.renameTo(out)) throw new Exception("rename");

            TransferRecord rec = new TransferRecord();
            rec.url = job.url; rec.file = out.getAbsolutePath(); rec.size = done;
            rec.timestamp = System.currentTimeMillis(); rec.kind = job.kind;
            rec.name = job.name; rec.mime = job.mime; rec.owner = job.owner;
            // Any earlier record with the same url and owner is removed before the new one is
            // appended, so the newest file path wins. This runs under the class lock so it cannot
            // interleave with removeTransfer or another download finishing at the same time.
            synchronized (TransferManager.class) {
                List<TransferRecord> list = loadRegistry(ctx);
                Iterator<TransferRecord> it = list.iterator();
                while (it.hasNext()) { TransferRecord t = it.next(); if (t.url.equals(rec.url) && t.owner.equals(rec.owner)) it.remove(); }
                list.add(rec); saveRegistry(ctx);
            }
            // The job leaves the downloads map before "done" is sent, so a listDownloadsJson call
            // triggered by that event no longer shows it.
            downloads.remove(job.id);
            // Gallery scanning happens only when requested, and only for the kinds "image" and
            // "video". A scan error is ignored and does not turn the download into a failure.
            if (job.saveToGallery && ("image".equals(job.kind) || "video".equals(job.kind))) {
                try { MediaScannerConnection.scanFile(ctx, new String[]{out.getAbsolutePath()}, new String[]{job.mime}, null); } catch (Throwable ignored) {}
            }
            // The done event reports d=t=bytes received, so it reads as complete even when the
            // length was unknown.
            sendEvent(progressEvent(done, done, job.id, job.url, "done"));
        } catch (InterruptedException e) {
            // Cancelled: drop the partial file without a fail event.
            try { tmp.delete(); } catch (Throwable ig) {}
            downloads.remove(job.id);
        } catch (Throwable e) {
            try { tmp.delete(); } catch (Throwable ig) {}
            downloads.remove(job.id);
            // The cancelled check suppresses "fail" for errors raised after a cancel, such as an
            // IOException from the connection, which do not arrive as InterruptedException.
            if (!job.cancelled) sendEvent(progressEvent(job.bytesDone, job.totalBytes, job.id, job.url, "fail"));
            Log.w("SecXApp", "mediadl " + job.id, e);
        } finally {
            // The running flag is cleared and the connection closed on every exit path: success,
            // failure or cancel.
            job.running = false;
            if (conn != null) conn.disconnect();
        }
    }

    // Session cookies go only to the chat origin over https.
    private static boolean isChatOrigin(java.net.URL u) {
        return "https".equalsIgnoreCase(u.getProtocol())
                && Uri.parse(NetUtil.baseUrl).getHost().equalsIgnoreCase(u.getHost())
                && (u.getPort() == -1 || u.getPort() == 443);
    }

    // ── Uploads ───────────────────────────────────────────────────────────────────────────────
    public static final ConcurrentHashMap<String, TransferState> uploads = new ConcurrentHashMap<>();
    /**
     * Guards loadUploads so the stored manifest is merged into uploads once per process; later
     * calls return the live map without rereading preferences.
     */
    public static boolean uploadsLoaded = false;

    /**
     * Map from upload file id to the server's final response, as written by finishUpload; "{}"
     * when the preference is absent or unreadable.
     */
    public static String getUploadResults(Context ctx) {
        try { return App.getPrefs(ctx).getString("up_results", "{}"); } catch (Throwable e) { return "{}"; }
    }

    /**
     * Reports {"st","d","t"} for an id, checking uploads first and falling back to a download with
     * the same id. A finished upload reports "done" with zero counts, and one not yet committed
     * reports "none". Otherwise it reports "run" or "queued" with bytes sent against the declared
     * size.
     */
    public static String getUploadStatus(MainActivity a, String fileId) {
        long d = 0, t = 0; String st;
        if (fileId == null || fileId.isEmpty()) st = "none";
        else {
            TransferState s = loadUploads(a).get(fileId);
            if (s == null) {
                DownloadJob dl = downloads.get(fileId);
                if (dl == null) st = "none";
                else { st = dl.running ? "run" : "queued"; d = dl.bytesDone; t = dl.totalBytes; }
            } else if ("done".equals(s.status)) st = "done";
            else if (!s.committed) st = "none";
            else { st = s.running ? "run" : "queued"; d = s.bytesDone; t = s.meta.optLong("size"); }
        }
        try { JSONObject o = new JSONObject(); o.put("st", st); o.put("d", d); o.put("t", t); return o.toString(); }
        catch (Throwable e) { return "{\"st\":\"none\"}"; }
    }

    /**
     * True when any known upload is committed and neither "done" nor "failed". This includes
     * uploads reloaded from preferences by loadUploads.
     */
    public static boolean hasActiveUploads(Context ctx) {
        for (TransferState u : loadUploads(ctx).values())
            if (u.committed && !"done".equals(u.status) && !"failed".equals(u.status)) return true;
        return false;
    }

    /**
     * Forgets an upload entirely: its stored result, its in-memory state and its staging file,
     * then rewrites the manifest. Unlike cancelUpload, it makes no server call.
     */
    public static void discardUpload(MainActivity a, String fileId) {
        try {
            JSONObject res = new JSONObject(getUploadResults(a));
            res.remove(fileId);
            App.getPrefs(a).edit().putString("up_results", res.toString()).apply();
        } catch (Throwable ignored) {}
        uploads.remove(fileId);
        try { getUploadFile(a, fileId).delete(); } catch (Throwable ignored) {}
        saveUploads(a);
    }

    /**
     * Begins staging an upload. The meta must parse as JSON with a positive size and non-empty
     * "to" and "name", otherwise it returns false. Calling it again for the same id replaces the
     * state and truncates the staging file, discarding bytes already appended. The new state is
     * uncommitted, so saveUploads leaves it out until commitUpload.
     */
    public static synchronized boolean startUpload(MainActivity a, String fileId, String metaJson) {
        if (fileId == null || fileId.isEmpty() || metaJson == null) return false;
        try {
            JSONObject meta = new JSONObject(metaJson);
            if (meta.optLong("size") <= 0 || meta.optString("to").isEmpty() || meta.optString("name").isEmpty()) return false;
            TransferState u = new TransferState();
            u.fileName = fileId; u.meta = meta;
            uploads.put(fileId, u);
            File f = getUploadFile(a, fileId);
            new java.io.FileOutputStream(f).close();   // truncate / create the staging file
            return f.isFile();
        } catch (Throwable e) { return false; }
    }

    public static void cancelUpload(MainActivity a, String fileId) {
        // The state and staged bytes are removed first. The removed object is then marked
        // cancelled, so a runUpload loop holding that same object stops at its next check.
        TransferState u = uploads.remove(fileId);
        try { getUploadFile(a, fileId).delete(); } catch (Throwable ignored) {}
        if (u != null) {
            u.cancelled = true;
            // When the server has already issued an upload id, that id is handed to an ActionTask
            // on NetUtil's executor, off the caller's thread. Uploads not yet initialized have no
            // server id and skip this step.
            if (u.uploadId != null && !u.uploadId.isEmpty())
                NetUtil.executor.execute(new ActionTask(u.uploadId, a, 4));
        }
        saveUploads(a);
    }

    /**
     * Appends one Base64-decoded chunk to the staging file. The size check rejects a chunk that
     * would go past the declared size: with size 1000 and 900 bytes staged, a 200-byte chunk
     * returns false and nothing is written. Unknown ids, null data and decode errors also return
     * false.
     */
    public static synchronized boolean appendUploadChunk(MainActivity a, String fileId, String b64) {
        TransferState u = uploads.get(fileId);
        if (u == null || b64 == null) return false;
        try {
            byte[] buf = Base64.decode(b64, Base64.DEFAULT);
            File f = getUploadFile(a, fileId);
            if (f.length() + buf.length > u.meta.optLong("size")) return false;
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f, true)) { fos.write(buf); }
            return true;
        } catch (Throwable e) { return false; }
    }

    /**
     * The staged file must match the declared size exactly; one byte short or over returns false
     * and the upload stays staged. On success the upload is marked committed and queued, included
     * in the persisted manifest, and TransferService.launch is called.
     */
    public static boolean commitUpload(MainActivity a, String fileId) {
        TransferState u = uploads.get(fileId);
        if (u == null || u.meta == null) return false;
        File f = getUploadFile(a, fileId);
        if (!f.isFile() || f.length() != u.meta.optLong("size")) return false;
        u.committed = true; u.status = "queued";
        saveUploads(a);
        TransferService.launch(a);
        return true;
    }

    /**
     * Drives one upload on the calling thread. Each pass fetches upload_config. Small files go in
     * a single upload_one request when the server allows it; otherwise upload_init opens a chunked
     * session, uploadChunk sends the parts the server lacks, and upload_finish closes it.
     * Exceptions inside a pass count as retries with backoff. Six failures, a rejection through
     * failUpload, or a cancel end the loop.
     */
    public static void runUpload(Context ctx, TransferState s) {
        s.running = true;
        File file = getUploadFile(ctx, s.fileName);
        try {
            upload:
            while (!s.cancelled) {
                try {
                    LinkedHashMap<String, String> cfgP = new LinkedHashMap<>();
                    cfgP.put("action", "upload_config");
                    JSONObject cfg = postChatApi(ctx, cfgP);
                    if (cfg != null && cfg.optBoolean("success")) {
                        long chunkSize = cfg.optLong("chunk_size");
                        long size = s.meta.optLong("size");
                        // The single-request path is used only when the server advertises "one",
                        // the file fits in one chunk, and no chunked session exists yet. For
                        // example, with chunk_size 1024 a size of 800 qualifies and 2000 does not.
                        if (cfg.optBoolean("one") && size > 0 && chunkSize > 0 && size <= chunkSize
                                && (s.uploadId == null || s.uploadId.isEmpty())) {
                            LinkedHashMap<String, String> op = buildUploadParams(s, "upload_one");
                            op.put("ctime", s.meta.optString("createdAt"));
                            op.put("csent", String.valueOf(System.currentTimeMillis()));
                            op.put("chunk_size", String.valueOf(chunkSize));
                            // A SHA-256 of the whole file is sent only for files up to 16777216
                            // bytes (16 MiB); larger files send an empty hash.
                            op.put("sha256", size <= 16777216L ? sha256Hex(file, 0, size) : "");
                            op.put("thumb_data", getThumbDataUrl(s));
                            // parseApiResponse turns 5xx, 429 and transport errors into null,
                            // which becomes a "network" exception below and is retried. This
                            // request allows a 300 s read timeout.
                            JSONObject r = parseApiResponse(postMultipart(ctx, op, file, 0, size, "chunk0", 300000));
                            // On success, bytesDone is set to the full size and one last progress
                            // event is sent before finishUpload.
                            if (r != null && r.optBoolean("success")) { s.bytesDone = size; sendUploadProgress(s); finishUpload(ctx, s, r); break; }
                            boolean notSingle = r != null && ("not_single".equals(r.optString("code")) || r.optString("error").matches("(?i).*unknown action.*"));
                            // Server refused the single-request upload: fall through to the chunked plan.
                            if (!notSingle) {
                                // Codes accepted by isPermanentError, and a null response, throw
                                // into the retry handler. Any other rejection fails the upload at
                                // once.
                                if (r != null && isPermanentError(r.optString("code"))) throw new Exception(r.optString("error"));
                                if (r == null) throw new Exception("network");
                                failUpload(ctx, s, r.optString("error", "rejected"));
                                break;
                            }
                        }
                        // A session whose plan was not restored with the manifest sends upload_init
                        // again; the server answers with its plan and the parts it holds.
                        boolean initialized = s.uploadId != null && !s.uploadId.isEmpty() && s.totalChunks > 0;
                        if (!initialized) {
                            LinkedHashMap<String, String> ip = buildUploadParams(s, "upload_init");
                            ip.put("chunk_size", String.valueOf(chunkSize));
                            JSONObject r = postChatApi(ctx, ip);
                            if (r == null) throw new Exception("network");
                            if (!r.optBoolean("success")) {
                                if (isPermanentError(r.optString("code"))) throw new Exception(r.optString("error"));
                                failUpload(ctx, s, r.optString("error", "rejected"));
                                break;
                            }
                            // upload_init may answer "done", in which case the upload is finished
                            // without sending any parts.
                            if (r.optBoolean("done")) { finishUpload(ctx, s, r); break; }
                            s.uploadId = r.optString("upload_id");
                            // Saving right after the id arrives puts it in the manifest before any
                            // part is sent.
                            saveUploads(ctx);
                            // The server's chunk_size and total_chunks override the config value.
                            // "received" lists part indices the server already holds, so a resumed
                            // session skips them.
                            s.chunkSize = r.optLong("chunk_size", chunkSize);
                            s.totalChunks = (int) r.optLong("total_chunks", 0);
                            s.received = new HashSet<>();
                            JSONArray ra = r.optJSONArray("received");
                            if (ra != null) for (int i = 0; i < ra.length(); i++) s.received.add(ra.optInt(i));
                        }
                        // Part i covers bytes i*cs up to min(size, (i+1)*cs). For example, size
                        // 2500 with cs 1000 gives parts 0, 1 and 2, where part 2 is bytes 2000 to
                        // 2500. A non-positive total or chunk size is treated as a bad plan and
                        // retried.
                        long cs = s.chunkSize > 0 ? s.chunkSize : chunkSize;
                        int total = s.totalChunks;
                        if (total <= 0 || cs <= 0) throw new Exception("plan");
                        for (int i = 0; i < total; i++) {
                            // A cancel leaves the labelled outer loop entirely, not just this part
                            // loop.
                            if (s.cancelled) break upload;
                            if (s.received.contains(i)) continue;
                            long off = (long) i * cs, end = Math.min(size, off + cs);
                            uploadChunk(ctx, s, file, i, off, end);
                            s.received.add(i);
                            // bytesDone grows by each sent part's length, capped at the declared
                            // size.
                            s.bytesDone = Math.min(size, s.bytesDone + (end - off));
                            sendUploadProgress(s);
                        }
                        // upload_finish identifies the session only by upload_id, plus timestamps
                        // and the thumbnail.
                        LinkedHashMap<String, String> fp = new LinkedHashMap<>();
                        fp.put("ctime", s.meta.optString("createdAt"));
                        fp.put("csent", String.valueOf(System.currentTimeMillis()));
                        fp.put("action", "upload_finish");
                        fp.put("upload_id", s.uploadId);
                        fp.put("thumb_data", getThumbDataUrl(s));
                        JSONObject r = postChatApi(ctx, fp);
                        if (r == null) throw new Exception("network");
                        if (r.optBoolean("success")) { s.bytesDone = size; sendUploadProgress(s); finishUpload(ctx, s, r); break; }
                        // A "missing" answer removes the listed indices from received and restarts
                        // the pass. Because uploadId and totalChunks are still set, the plan is
                        // kept and only those parts are sent again.
                        if ("missing".equals(r.optString("code"))) {
                            JSONArray miss = r.optJSONArray("missing");
                            if (miss != null) for (int i = 0; i < miss.length(); i++) s.received.remove(miss.optInt(i));
                            continue;
                        }
                        // "no_session" clears the id and the received set, so the next pass treats
                        // the upload as uninitialized and calls upload_init again.
                        if ("no_session".equals(r.optString("code"))) { s.uploadId = ""; s.received = null; continue; }
                        if (isPermanentError(r.optString("code"))) throw new Exception(r.optString("error"));
                        failUpload(ctx, s, r.optString("error", "rejected"));
                        break;
                    }
                    // Reached only when the config request failed. An "unknown action" or "invalid
                    // action" error fails the upload for good; anything else, including a null
                    // config, is retried.
                    if (cfg != null && cfg.optString("error").matches("(?i).*(unknown|invalid) action.*"))
                        failUpload(ctx, s, "Upload not supported by server");
                    else throw new Exception("config");
                    break;
                } catch (Exception e) {
                    // A cancel ends the loop without a retry or a fail event.
                    if (s.cancelled) break;
                    s.retries++;
                    if (s.retries >= 6) { failUpload(ctx, s, e.getMessage()); break; }
                    // Backoff doubles per retry from 2 s and is capped at 30 s, plus up to 0.5 s
                    // of jitter. Retries 1 to 5 wait about 2, 4, 8, 16 and 30 s, and the sixth
                    // failure calls failUpload instead of sleeping. An interrupt during the sleep
                    // ends the loop without failing the upload.
                    long wait = Math.min(30000L, (1L << Math.min(s.retries, 5)) * 1000L) + (long) (Math.random() * 500);
                    try { Thread.sleep(wait); } catch (InterruptedException ie) { break; }
                }
            }
        } finally {
            // Runs on every exit, so the manifest reflects the final status even after an
            // exception or a cancel.
            s.running = false;
            saveUploads(ctx);
        }
    }

    /**
     * Sends one part. A "bad_chunk" answer is retried in place up to two more times; the third
     * falls through and throws. "no_session" clears the session so runUpload reinitializes on its
     * next pass. Other rejections and null responses throw to runUpload's retry handler. The
     * method returns normally only on success, and throws InterruptedException if cancelled.
     */
    public static void uploadChunk(Context ctx, TransferState s, File file, int index, long off, long end) throws Exception {
        int reset = 0;
        while (!s.cancelled) {
            LinkedHashMap<String, String> p = new LinkedHashMap<>();
            p.put("action", "upload_part"); p.put("upload_id", s.uploadId); p.put("index", String.valueOf(index));
            // A per-part hash is sent only for parts up to 16777216 bytes, and each part gets a
            // 180 s read timeout.
            p.put("sha256", (end - off) <= 16777216L ? sha256Hex(file, off, end - off) : "");
            JSONObject r = parseApiResponse(postMultipart(ctx, p, file, off, end - off, "chunk" + index, 180000));
            if (r == null) throw new Exception("network");
            if (r.optBoolean("success")) return;
            String code = r.optString("code");
            if ("bad_chunk".equals(code) && ++reset < 3) continue;
            if ("no_session".equals(code)) { s.uploadId = ""; s.received = null; throw new Exception("no_session"); }
            if (isPermanentError(code)) throw new Exception(r.optString("error"));
            throw new Exception(r.optString("error", "rejected"));
        }
        throw new InterruptedException("cancelled");
    }

    /**
     * Marks the upload done, stores the server result under its file id in "up_results", and sends
     * an "up" done event carrying that result. It then deletes the staging file and saves the
     * manifest. The state stays in uploads, so getUploadStatus keeps answering "done" until
     * discardUpload.
     */
    public static void finishUpload(Context ctx, TransferState s, JSONObject result) {
        s.status = "done";
        try {
            JSONObject map = new JSONObject(getUploadResults(ctx));
            map.put(s.fileName, result);
            App.getPrefs(ctx).edit().putString("up_results", map.toString()).apply();
            JSONObject env = new JSONObject(); env.put("k", "up"); env.put("id", s.fileName); env.put("st", "done"); env.put("res", result);
            sendEvent(env.toString());
        } catch (Throwable ignored) {}
        try { getUploadFile(ctx, s.fileName).delete(); } catch (Throwable ignored) {}
        saveUploads(ctx);
    }

    /**
     * Marks the upload failed and sends a fail event with the error text, or "failed" when null.
     * The staging file is kept, and the state stays in uploads, where hasActiveUploads no longer
     * counts it.
     */
    public static void failUpload(Context ctx, TransferState s, String error) {
        s.status = "failed";
        try {
            JSONObject ev = new JSONObject(); ev.put("k", "up"); ev.put("id", s.fileName); ev.put("st", "fail"); ev.put("err", error == null ? "failed" : error);
            sendEvent(ev.toString());
        } catch (Throwable ignored) {}
        saveUploads(ctx);
    }

    public static void sendUploadProgress(TransferState s) {
        // Sends a "run" envelope with the bytes sent against the declared size.
        try { sendEvent(new JSONObject(uploadProgressJson(s.fileName, s.bytesDone, s.meta.optLong("size"))).toString()); }
        catch (Throwable ignored) {}
    }

    /** Durable upload manifest in preferences; committed or finished uploads only. */
    public static synchronized void saveUploads(Context ctx) {
        // Only committed or finished uploads are written, each keyed by file id with meta,
        // committed, state and uploadId. Staged uploads are left out, as are the session plan, the
        // received parts and bytesDone.
        try {
            JSONObject out = new JSONObject();
            for (TransferState u : uploads.values()) {
                if (!u.committed && !"done".equals(u.status)) continue;
                JSONObject e = new JSONObject();
                e.put("meta", u.meta); e.put("committed", u.committed); e.put("state", u.status); e.put("uploadId", u.uploadId);
                out.put(u.fileName, e);
            }
            App.getPrefs(ctx).edit().putString("up_jobs", out.toString()).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * The first call merges the "up_jobs" preference into uploads. Status defaults to "queued" for
     * committed entries and "staged" otherwise, and entries without meta are dropped. A stored
     * entry replaces an in-memory state with the same id. Reloaded states start with bytesDone 0
     * and no chunk plan.
     */
    public static synchronized ConcurrentHashMap<String, TransferState> loadUploads(Context ctx) {
        if (!uploadsLoaded) {
            uploadsLoaded = true;
            try {
                JSONObject in = new JSONObject(App.getPrefs(ctx).getString("up_jobs", "{}"));
                Iterator<String> it = in.keys();
                while (it.hasNext()) {
                    String id = it.next();
                    JSONObject e = in.optJSONObject(id);
                    if (e == null) continue;
                    TransferState u = new TransferState();
                    u.fileName = id; u.meta = e.optJSONObject("meta");
                    u.committed = e.optBoolean("committed");
                    u.status = e.optString("state", u.committed ? "queued" : "staged");
                    u.uploadId = e.optString("uploadId", "");
                    if (u.meta != null) uploads.put(id, u);
                }
            } catch (Throwable ignored) {}
        }
        return uploads;
    }

    /** Staging file for an upload's bytes, under files/upstage. */
    public static File getUploadFile(Context ctx, String fileId) {
        // Characters other than letters, digits, '_', '.' and '-' become '_', so "a/b c" maps to
        // "a_b_c.bin" and the name contains no path separator.
        File dir = new File(ctx.getFilesDir(), "upstage");
        if (!dir.isDirectory()) dir.mkdirs();
        return new File(dir, fileId.replaceAll("[^A-Za-z0-9_.-]", "_") + ".bin");
    }

    public static String getThumbDataUrl(TransferState s) {
        // Takes opts.thumbDataUrl, cut to its first 70000 characters; missing opts or a missing
        // field gives "".
        try { JSONObject o = s.meta.optJSONObject("opts"); String t = o == null ? "" : o.optString("thumbDataUrl"); return t.length() > 70000 ? t.substring(0, 70000) : t; }
        catch (Throwable e) { return ""; }
    }

    // ── Transfer wire helpers ─────────────────────────────────────────────────────────────────

    public static String progressEvent(long d, long t, String id, String url, String st) {
        // Download envelope {k:"dl",id,url,st,d,t}. st is one of "queued", "run", "done" or "fail"
        // as sent in this class, and d and t are byte counts, with t 0 when the length is unknown.
        try { JSONObject e = new JSONObject(); e.put("k", "dl"); e.put("id", id); e.put("url", url == null ? "" : url); e.put("st", st); e.put("d", d); e.put("t", t); return e.toString(); }
        catch (Throwable e) { return "{}"; }
    }

    /** Pushes a transfer event into the live web client. */
    public static void sendEvent(String envelopeJson) {
        // The envelope is embedded through JSONObject.quote, so the client's dispatcher receives
        // it as a string argument. With no active instance, the event is dropped, not queued.
        try {
            MainActivity a = MainActivity.activeInstance;
            if (a != null) a.runScriptOnUi("try{window.SECX_MediaDL&&window.SECX_MediaDL._nat(" + JSONObject.quote(envelopeJson) + ")}catch(e){}");
        } catch (Throwable ignored) {}
    }

    /** Parse the API envelope, collapsing 5xx/429/transport failures and unparsable bodies
     *  to null. */
    public static JSONObject parseApiResponse(String[] resp) {
        // resp is {status, body}. For example, "503" gives null, while "400" with a JSON body is
        // parsed so callers can read its code.
        if (resp[1] == null) return null;
        int s; try { s = Integer.parseInt(resp[0]); } catch (Throwable e) { s = 0; }
        if (s >= 500 || s == 429 || s == 0) return null;
        try { return new JSONObject(resp[1].trim()); } catch (Throwable e) { return null; }
    }

    /** Form POST to the chat API; null unless HTTP 200 with a JSON body. */
    public static JSONObject postChatApi(Context ctx, LinkedHashMap<String, String> params) {
        // Uses 15 s connect and 30 s read timeouts. A 4xx JSON error body therefore reaches
        // callers as null, which runUpload treats like a network failure and retries.
        String[] resp = NetUtil.sendRequestWithTimeouts(ctx, "POST", "/inc/chat_api.php", new HashMap<>(params), 15000, 30000);
        if (!"200".equals(resp[0]) || resp[1] == null) return null;
        try { return new JSONObject(resp[1].trim()); } catch (Throwable e) { return null; }
    }

    /** Multipart POST of one byte range of a staged file, streamed straight off disk.
     *  Returns {status, body}; on transport failure {"0", exception message}. */
    public static String[] postMultipart(Context ctx, LinkedHashMap<String, String> params,
            File file, long off, long len, String partFilename, int readTimeout) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(NetUtil.url("/inc/chat_api.php"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(readTimeout);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", NetUtil.userAgent(ctx));
            conn.setRequestProperty("X-Requested-With", "com.galrirel.app");
            String ck = NetUtil.buildCookieHeader(ctx);
            if (!ck.isEmpty()) conn.setRequestProperty("Cookie", ck);
            // The boundary is built from the current nanosecond clock in hex.
            String boundary = "----SecXForm" + Long.toHexString(System.nanoTime());
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setChunkedStreamingMode(65536); // stream; never buffer the chunk in memory
            try (OutputStream out = conn.getOutputStream()) {
                // Null values are skipped entirely, so such a field is not sent at all. Text
                // fields come first, then the file part named "chunk".
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (e.getValue() == null) continue;
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n").getBytes("UTF-8"));
                    out.write(e.getValue().getBytes("UTF-8"));
                    out.write("\r\n".getBytes("UTF-8"));
                }
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"chunk\"; filename=\"" + partFilename + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                try (java.io.FileInputStream fis = new java.io.FileInputStream(file)) {
                    // skip may move fewer bytes than asked, so it loops until the offset is
                    // reached, and stops if skip makes no progress. At most len bytes are then
                    // copied in 64 KiB slices; reaching end of file early sends fewer bytes.
                    long skip = off; while (skip > 0) { long k = fis.skip(skip); if (k <= 0) break; skip -= k; }
                    byte[] buf = new byte[65536];
                    long left = len; int n;
                    while (left > 0 && (n = fis.read(buf, 0, (int) Math.min(buf.length, left))) >= 0) { out.write(buf, 0, n); left -= n; }
                }
                // The CRLF ends the file part before the closing boundary marker.
                out.write("\r\n".getBytes("UTF-8"));
                out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            // Error statuses are read from the error stream so the server's JSON error reaches
            // parseApiResponse; a missing stream yields an empty body.
            InputStream body = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return new String[]{String.valueOf(code), body == null ? "" : NetUtil.readStream(body)};
        } catch (Throwable e) {
            // Transport failures report status "0", which parseApiResponse maps to null.
            return new String[]{"0", String.valueOf(e.getMessage())};
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Upload-plane progress envelope ({k:'up',...}); done/fail carry res/err instead. */
    public static String uploadProgressJson(String id, long d, long t) {
        // Same shape as the download envelope but tagged "up" with st fixed to "run", and t the
        // declared upload size.
        try { JSONObject e = new JSONObject(); e.put("k", "up"); e.put("id", id); e.put("st", "run"); e.put("d", d); e.put("t", t); return e.toString(); }
        catch (Throwable e) { return "{}"; }
    }

    /** Server codes whose error is retried with backoff instead of failing the upload at once. */
    public static boolean isPermanentError(String code) {
        // Returns true for bad_chunk, missing, no_session and size_mismatch. In runUpload a true
        // result throws, which the retry handler catches before backing off, while a false result
        // fails the upload through failUpload. In uploadChunk both outcomes throw.
        return "bad_chunk".equals(code) || "missing".equals(code)
                || "no_session".equals(code) || "size_mismatch".equals(code);
    }

    /** Form params for upload_one / upload_init built from the upload's meta and opts. */
    public static LinkedHashMap<String, String> buildUploadParams(TransferState s, String action) {
        // Meta supplies the recipient, type, name, size and mime; opts supplies the optional
        // message fields, with missing ones sent as "" or "0". viewOnce sends "1" when it is
        // boolean or string true, or number or string 1, and "" otherwise. client_id is the local
        // file id.
        JSONObject m = s.meta, opts = m.optJSONObject("opts");
        if (opts == null) opts = new JSONObject();
        LinkedHashMap<String, String> p = new LinkedHashMap<>();
        p.put("action", action);
        p.put("to", m.optString("to"));
        p.put("type", m.optString("type"));
        p.put("file_name", m.optString("name"));
        p.put("file_size", String.valueOf(m.optLong("size")));
        p.put("mime", m.optString("mime"));
        p.put("client_id", s.fileName);
        p.put("view_once", ("true".equals(String.valueOf(opts.opt("viewOnce"))) || "1".equals(String.valueOf(opts.opt("viewOnce")))) ? "1" : "");
        p.put("caption", opts.optString("caption"));
        p.put("duration", opts.optString("duration"));
        p.put("reply_to", opts.optString("replyTo"));
        p.put("album_id", opts.optString("albumId"));
        p.put("album_i", String.valueOf(opts.optInt("albumI")));
        p.put("album_n", String.valueOf(opts.optInt("albumN")));
        return p;
    }

    /** Lowercase hex SHA-256 of len bytes of the file starting at off; "" on failure. */
    public static String sha256Hex(File file, long off, long len) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (FileInputStream fis = new FileInputStream(file)) {
                // This is the same skip-then-read scheme postMultipart uses, so the hash covers
                // the same byte range the part sends. A file shorter than off+len is hashed only
                // as far as it goes.
                long skip = off; while (skip > 0) { long k = fis.skip(skip); if (k <= 0) break; skip -= k; }
                byte[] buf = new byte[65536];
                long left = len; int n;
                while (left > 0 && (n = fis.read(buf, 0, (int) Math.min(buf.length, left))) >= 0) { md.update(buf, 0, n); left -= n; }
            }
            StringBuilder sb = new StringBuilder();
            // Each byte is masked to 0..255 and written as two lowercase hex digits, giving 64
            // characters.
            for (byte b : md.digest()) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Throwable e) { return ""; }
    }
}
