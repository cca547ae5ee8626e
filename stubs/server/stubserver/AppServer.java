/*
 * Stand-in for the app's server (NetUtil.baseUrl, https://talkly.example and the hosts that stand for it), for tests
 * and local runs only; not part of the app. Built on the JDK's com.sun.net.httpserver.HttpServer, bound to 127.0.0.1
 * at a port it picks. Endpoints, as the app calls and parses them:
 *   GET  /inc/app_settings.php?keys=a,b   -> {"settings":{...}} from the `settings` map (requested keys that are set)
 *   GET  /inc/tones_api.php?action=list   -> {success, prefs, tones:{message,group,call}, defaults?, custom?}; the
 *        catalogue is every file under <filesDir>/inc/assets/tones and <filesDir>/data/tones
 *   POST /inc/chat_api.php  send_message, mark_read, upload_config, upload_init, upload_one (multipart),
 *        upload_part (multipart), upload_finish, upload_cancel
 *   POST /inc/call_api.php  action=end;  POST /inc/push_api.php  action=register
 *   GET  /inc/app_manifest.php -> {"build":<buildId>,"files":{"<relPath>":"<sha1>"}} for files under <filesDir>/www
 *   GET  any other path -> <filesDir>/<path>, else <filesDir>/www/<path>, else 404
 * Uploaded chunks are kept under <filesDir>/.chunks/<upload_id>/ and assembled into <filesDir>/uploads/<name>.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppServer {
    /** One chunked upload session (upload_init .. upload_finish). */
    public static final class Session {
        public final String uploadId;
        public final Map<String, String> params;
        public final long size;
        public final long chunkSize;
        public final int totalChunks;
        public final File dir;
        public final TreeSet<Integer> received = new TreeSet<>();

        Session(String uploadId, Map<String, String> params, long size, long chunkSize, File dir) {
            this.uploadId = uploadId;
            this.params = params;
            this.size = size;
            this.chunkSize = chunkSize;
            this.totalChunks = (int) ((size + chunkSize - 1) / chunkSize);
            this.dir = dir;
        }
    }

    public final File filesDir;

    // State a test may set.
    /** Values of /inc/app_settings.php. */
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /** Tone choices: "notif.msg_tone", "notif.group_tone", "notif.call_tone" -> slug, "none" or "custom". */
    public final Map<String, String> tonePrefs = new ConcurrentHashMap<>();
    /** Optional defaults per kind ("message", "group", "call") -> slug; sent only when not empty. */
    public final Map<String, String> toneDefaults = new ConcurrentHashMap<>();
    /** Path of the custom call tone under filesDir (e.g. "/data/tones/mine.mp3"), or null. */
    public volatile String customCallTone;
    /** Build id of the web manifest. */
    public volatile String buildId = "1";
    /** upload_config: chunk size offered, and whether single-request uploads (upload_one) are accepted. */
    public volatile long chunkSize = 256 * 1024;
    public volatile boolean allowSingle = true;
    /** upload_part of this index is refused with a "busy" error (the app retries it); -1 refuses none. */
    public volatile int busyPart = -1;
    /** Pause after each 16 KiB of a served file (lets a test cancel a download midway). */
    public volatile int sendDelayMs = 0;

    // What the app sent, for a test to read.
    /** "METHOD /path?query" of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** send_message forms (plus "id"). */
    public final List<Map<String, String>> replies = new CopyOnWriteArrayList<>();
    /** mark_read forms. */
    public final List<Map<String, String>> readMarks = new CopyOnWriteArrayList<>();
    /** call_api action=end forms. */
    public final List<Map<String, String>> callEnds = new CopyOnWriteArrayList<>();
    /** push_api action=register forms. */
    public final List<Map<String, String>> pushRegistrations = new CopyOnWriteArrayList<>();
    /** upload_id of each upload_cancel. */
    public final List<String> uploadCancels = new CopyOnWriteArrayList<>();
    /** Result object of each finished upload, keyed by client_id. */
    public final Map<String, Map<String, Object>> uploadResults = new ConcurrentHashMap<>();
    /** Open chunked sessions by upload_id. */
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private HttpServer server;
    private ExecutorService pool;
    private int nextId = 1;

    public AppServer(File filesDir) {
        this.filesDir = filesDir;
    }

    /** Starts listening on 127.0.0.1 at a free port and returns it. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    // ── Dispatch ────────────────────────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            String method = ex.getRequestMethod();
            requests.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
            Map<String, String> form = parseUrlEncoded(rawQuery);
            byte[] body = readAll(ex.getRequestBody());
            Map<String, byte[]> files = new LinkedHashMap<>();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type, form, files);
            } else if (body.length > 0) {
                form.putAll(parseUrlEncoded(new String(body, StandardCharsets.UTF_8)));
            }
            switch (path) {
                case "/inc/app_settings.php": json(ex, 200, settings(form)); return;
                case "/inc/tones_api.php": json(ex, 200, tones(form)); return;
                case "/inc/chat_api.php": json(ex, 200, chatApi(form, files)); return;
                case "/inc/call_api.php": json(ex, 200, callApi(form)); return;
                case "/inc/push_api.php": json(ex, 200, pushApi(form)); return;
                case "/inc/app_manifest.php": json(ex, 200, manifest()); return;
                default:
                    if ("GET".equals(method) || "HEAD".equals(method)) serveFile(ex, path);
                    else json(ex, 404, error("not_found", "Not found"));
            }
        } catch (Throwable t) {
            try { json(ex, 500, error("server", String.valueOf(t))); } catch (Throwable ignored) {}
        } finally {
            ex.close();
        }
    }

    // ── Settings, tones, calls, push, manifest ─────────────────────────────────────────────────

    private Map<String, Object> settings(Map<String, String> q) {
        Map<String, Object> out = new LinkedHashMap<>();
        String keys = q.get("keys");
        if (keys == null || keys.isEmpty()) out.putAll(settings);
        else for (String k : keys.split(",")) if (settings.containsKey(k.trim())) out.put(k.trim(), settings.get(k.trim()));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", true);
        r.put("settings", out);
        return r;
    }

    private Map<String, Object> tones(Map<String, String> q) {
        if (!"list".equals(q.get("action"))) return error("bad_action", "Unknown action");
        List<Object> catalogue = new ArrayList<>();
        for (String dir : new String[]{"/inc/assets/tones/", "/data/tones/"}) {
            File[] list = new File(filesDir, dir).listFiles();
            if (list == null) continue;
            java.util.Arrays.sort(list);
            for (File f : list) {
                if (!f.isFile()) continue;
                String n = f.getName();
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("slug", n.contains(".") ? n.substring(0, n.lastIndexOf('.')) : n);
                t.put("url", dir + n);
                t.put("bytes", f.length());
                catalogue.add(t);
            }
        }
        Map<String, Object> tones = new LinkedHashMap<>();
        tones.put("message", catalogue);
        tones.put("group", catalogue);
        tones.put("call", catalogue);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", true);
        r.put("prefs", new TreeMap<String, Object>(tonePrefs));
        r.put("tones", tones);
        if (!toneDefaults.isEmpty()) r.put("defaults", new TreeMap<String, Object>(toneDefaults));
        String custom = customCallTone;
        if (custom != null) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("url", custom);
            c.put("bytes", new File(filesDir, custom).length());
            r.put("custom", c);
        }
        return r;
    }

    private Map<String, Object> callApi(Map<String, String> f) {
        if (!"end".equals(f.get("action"))) return error("bad_action", "Unknown action");
        if (isEmpty(f.get("call_id"))) return error("bad_request", "call_id required");
        callEnds.add(f);
        return ok();
    }

    private Map<String, Object> pushApi(Map<String, String> f) {
        if (!"register".equals(f.get("action"))) return error("bad_action", "Unknown action");
        if (isEmpty(f.get("token"))) return error("bad_request", "token required");
        pushRegistrations.add(f);
        return ok();
    }

    private Map<String, Object> manifest() throws Exception {
        Map<String, Object> files = new TreeMap<>();
        File www = new File(filesDir, "www");
        collect(www, www, files);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("build", buildId);
        r.put("files", files);
        return r;
    }

    private void collect(File root, File dir, Map<String, Object> out) throws Exception {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) collect(root, f, out);
            else out.put(root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'),
                    hex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f.toPath()))));
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        File f = resolve(filesDir, path);
        if (f == null || !f.isFile()) f = resolve(new File(filesDir, "www"), path);
        if (f == null || !f.isFile()) {
            json(ex, 404, error("not_found", "Not found"));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(f.length()));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, f.length());
        try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (sendDelayMs > 0) {
                    out.flush();
                    try { Thread.sleep(sendDelayMs); } catch (InterruptedException e) { return; }
                }
            }
        }
    }

    /** The file for a URL path under root, or null when the path leaves root. */
    private static File resolve(File root, String path) throws IOException {
        File f = new File(root, path).getCanonicalFile();
        String r = root.getCanonicalPath();
        return f.getPath().equals(r) || f.getPath().startsWith(r + File.separator) ? f : null;
    }

    // ── Chat API ────────────────────────────────────────────────────────────────────────────────

    private Map<String, Object> chatApi(Map<String, String> f, Map<String, byte[]> files) throws Exception {
        String action = f.getOrDefault("action", "");
        switch (action) {
            case "send_message": {
                if (isEmpty(f.get("to")) || isEmpty(f.get("text"))) return error("bad_request", "to and text required");
                String id = newId();
                Map<String, String> rec = new LinkedHashMap<>(f);
                rec.put("id", id);
                replies.add(rec);
                Map<String, Object> r = ok();
                r.put("id", id);
                return r;
            }
            case "mark_read":
                if (isEmpty(f.get("chat"))) return error("bad_request", "chat required");
                readMarks.add(f);
                return ok();
            case "upload_config": {
                Map<String, Object> r = ok();
                r.put("chunk_size", chunkSize);
                r.put("one", allowSingle);
                return r;
            }
            case "upload_init": return uploadInit(f);
            case "upload_one": return uploadOne(f, files.get("chunk"));
            case "upload_part": return uploadPart(f, files.get("chunk"));
            case "upload_finish": return uploadFinish(f);
            case "upload_cancel": {
                String id = f.getOrDefault("upload_id", "");
                uploadCancels.add(id);
                Session s = sessions.remove(id);
                if (s != null) deleteTree(s.dir);
                return ok();
            }
            default:
                return error("bad_action", "Unknown action");
        }
    }

    private synchronized Map<String, Object> uploadInit(Map<String, String> f) {
        Map<String, Object> bad = checkUploadParams(f);
        if (bad != null) return bad;
        String clientId = f.getOrDefault("client_id", "");
        // An upload already finished under this client id is answered with its result.
        Map<String, Object> done = uploadResults.get(clientId);
        if (!clientId.isEmpty() && done != null) {
            Map<String, Object> r = new LinkedHashMap<>(done);
            r.put("done", true);
            return r;
        }
        Session s = null;
        // A session still open for the same client id resumes with the chunks it already holds.
        for (Session o : sessions.values()) if (!clientId.isEmpty() && clientId.equals(o.params.get("client_id"))) s = o;
        if (s == null) {
            long size = Long.parseLong(f.get("file_size"));
            long cs = chunkSize;
            String uploadId = "up" + newId();
            s = new Session(uploadId, new LinkedHashMap<>(f), size, cs, new File(filesDir, ".chunks/" + uploadId));
            s.dir.mkdirs();
            sessions.put(uploadId, s);
        }
        Map<String, Object> r = ok();
        r.put("upload_id", s.uploadId);
        r.put("chunk_size", s.chunkSize);
        r.put("total_chunks", s.totalChunks);
        r.put("received", new ArrayList<Object>(s.received));
        return r;
    }

    private Map<String, Object> uploadOne(Map<String, String> f, byte[] data) throws Exception {
        if (!allowSingle) return error("not_single", "Single-request upload not accepted");
        Map<String, Object> bad = checkUploadParams(f);
        if (bad != null) return bad;
        if (data == null) return error("bad_chunk", "chunk missing");
        if (data.length != Long.parseLong(f.get("file_size"))) return error("size_mismatch", "Size mismatch");
        if (!isEmpty(f.get("sha256")) && !f.get("sha256").equalsIgnoreCase(sha256(data))) return error("bad_chunk", "Checksum mismatch");
        synchronized (this) {
            Map<String, Object> done = uploadResults.get(f.getOrDefault("client_id", ""));
            if (done != null) return done;
            File out = storeUpload(f.get("file_name"));
            Files.write(out.toPath(), data);
            return result(f, out);
        }
    }

    private Map<String, Object> uploadPart(Map<String, String> f, byte[] data) throws Exception {
        Session s = sessions.get(f.getOrDefault("upload_id", ""));
        if (s == null) return error("no_session", "Upload session not found");
        int index;
        try { index = Integer.parseInt(f.getOrDefault("index", "")); } catch (NumberFormatException e) { index = -1; }
        if (index < 0 || index >= s.totalChunks) return error("bad_index", "Chunk index out of range");
        if (index == busyPart) return error("busy", "Server busy");
        long expect = Math.min(s.chunkSize, s.size - index * s.chunkSize);
        if (data == null || data.length != expect) return error("bad_chunk", "Chunk size mismatch");
        if (!isEmpty(f.get("sha256")) && !f.get("sha256").equalsIgnoreCase(sha256(data))) return error("bad_chunk", "Checksum mismatch");
        Files.write(new File(s.dir, index + ".part").toPath(), data);
        synchronized (this) { s.received.add(index); }
        Map<String, Object> r = ok();
        r.put("index", index);
        return r;
    }

    private synchronized Map<String, Object> uploadFinish(Map<String, String> f) throws Exception {
        Session s = sessions.get(f.getOrDefault("upload_id", ""));
        if (s == null) return error("no_session", "Upload session not found");
        List<Object> missing = new ArrayList<>();
        for (int i = 0; i < s.totalChunks; i++) if (!s.received.contains(i) || !new File(s.dir, i + ".part").isFile()) missing.add(i);
        if (!missing.isEmpty()) {
            for (Object i : missing) s.received.remove(i);
            Map<String, Object> r = error("missing", "Missing chunks");
            r.put("missing", missing);
            return r;
        }
        File out = storeUpload(s.params.get("file_name"));
        try (OutputStream os = new FileOutputStream(out)) {
            for (int i = 0; i < s.totalChunks; i++) os.write(Files.readAllBytes(new File(s.dir, i + ".part").toPath()));
        }
        if (out.length() != s.size) {
            out.delete();
            return error("size_mismatch", "Assembled size differs from file_size");
        }
        sessions.remove(s.uploadId);
        deleteTree(s.dir);
        Map<String, String> p = new LinkedHashMap<>(s.params);
        if (f.containsKey("thumb_data")) p.put("thumb_data", f.get("thumb_data"));
        return result(p, out);
    }

    private Map<String, Object> checkUploadParams(Map<String, String> f) {
        if (isEmpty(f.get("to")) || isEmpty(f.get("file_name"))) return error("bad_request", "to and file_name required");
        long size;
        try { size = Long.parseLong(f.getOrDefault("file_size", "")); } catch (NumberFormatException e) { size = 0; }
        return size > 0 ? null : error("bad_size", "file_size must be positive");
    }

    private File storeUpload(String fileName) {
        File dir = new File(filesDir, "uploads");
        dir.mkdirs();
        return new File(dir, fileName.replaceAll("[^A-Za-z0-9_.-]", "_"));
    }

    /** The message created by a finished upload; stored under its client id. */
    private Map<String, Object> result(Map<String, String> p, File out) {
        Map<String, Object> r = ok();
        r.put("id", newId());
        r.put("client_id", p.getOrDefault("client_id", ""));
        r.put("to", p.getOrDefault("to", ""));
        r.put("type", p.getOrDefault("type", ""));
        r.put("name", p.getOrDefault("file_name", ""));
        r.put("mime", p.getOrDefault("mime", ""));
        r.put("size", out.length());
        r.put("url", "/uploads/" + out.getName());
        r.put("caption", p.getOrDefault("caption", ""));
        r.put("view_once", "1".equals(p.get("view_once")));
        r.put("reply_to", p.getOrDefault("reply_to", ""));
        r.put("album_id", p.getOrDefault("album_id", ""));
        r.put("has_thumb", !isEmpty(p.get("thumb_data")));
        uploadResults.put(p.getOrDefault("client_id", ""), r);
        return r;
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────────────────────

    private synchronized String newId() {
        return String.valueOf(nextId++);
    }

    private static Map<String, Object> ok() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", true);
        return r;
    }

    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", false);
        r.put("code", code);
        r.put("error", message);
        return r;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void json(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
        byte[] b = toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    /** Minimal JSON writer for maps, lists, strings, numbers, booleans and null. */
    public static String toJson(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) sb.append("null");
        else if (v instanceof Number || v instanceof Boolean) sb.append(v);
        else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first) sb.append(',');
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else {
            String s = v.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    private static Map<String, String> parseUrlEncoded(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Splits a multipart/form-data body: text parts into form, file parts (with a filename) into files. */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> form, Map<String, byte[]> files) {
        int bi = contentType.indexOf("boundary=");
        if (bi < 0) return;
        String boundary = contentType.substring(bi + 9).trim();
        if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] sep = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        if (pos < 0) return;
        pos += delim.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            pos += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headEnd < 0) return;
            String headers = new String(body, pos, headEnd - pos, StandardCharsets.UTF_8);
            int start = headEnd + 4;
            int end = indexOf(body, sep, start);
            if (end < 0) return;
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            byte[] content = java.util.Arrays.copyOfRange(body, start, end);
            if (name != null) {
                if (fileName != null) files.put(name, content);
                else form.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = end + sep.length;
        }
    }

    private static String attribute(String headers, String attr) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            for (String piece : line.split(";")) {
                piece = piece.trim();
                if (piece.startsWith(attr + "=")) {
                    String v = piece.substring(attr.length() + 1);
                    return v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String sha256(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static void deleteTree(File f) {
        File[] list = f.listFiles();
        if (list != null) for (File c : list) deleteTree(c);
        f.delete();
    }
}
