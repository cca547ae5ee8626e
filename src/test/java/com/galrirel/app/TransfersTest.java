/*
 * Robolectric tests that drive the app's JsBridge against a local stub server and check what comes
 * out: scripts the WebView evaluated, files on disk, posted notifications, started services and
 * DownloadManager requests. setUp resets the static transfer, restore and media-notification
 * state, builds MainActivity, takes the bridge from its WebView and drains the services the start
 * launched. Robolectric only records startService intents, so tests that queue a transfer call
 * runTransferService to build the service by hand. They then call pump, which runs the main looper
 * one task at a time so every evaluated script is kept. events turns those scripts back into the
 * app's event objects for the assertions.
 */
package com.galrirel.app;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.bridge.JsBridge;
import app.bridge.MediaNotifier;
import app.bridge.ToneUtils;
import app.bridge.TransferManager;
import stubserver.AppServer;

import static com.galrirel.app.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Media downloads, chunked uploads, DownloadManager, playback, backup/restore status and tones. */
@RunWith(RobolectricTestRunner.class)
public class TransfersTest {
    /**
     * Stub HTTP server that serves files from its filesDir and records requests, upload sessions
     * and cancels; stopped in tearDown.
     */
    private AppServer server;
    private Application app;
    /**
     * Kept so backup, tone and other tests can move the activity between foreground and background
     * with pause/stop and restart/resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The object the page reaches as "SecXApp"; tests call its methods directly in place of page
     * scripts.
     */
    private JsBridge bridge;
    /** Every script the WebView evaluated, in order (see pump). */
    private final List<String> scripts = new ArrayList<>();
    /**
     * Compared by reference in keepScript, so the same script object read twice is recorded once.
     */
    private String lastScript;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // These are static, so they start each test empty rather than holding an earlier test's
        // queues, cached registry, in-flight count or notification fields.
        TransferManager.downloads.clear();
        TransferManager.uploads.clear();
        TransferManager.uploadsLoaded = false;
        TransferManager.registryCache = null;
        // Tests wait for this counter to return to 0 before checking for leftover files or ending.
        TransferService.inFlight.set(0);
        RestoreService.sRunning = false;
        MediaNotifier.notificationShown = false;
        MediaNotifier.title = "";
        MediaNotifier.artUrl = "";
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class)).setup();
        activity = controller.get();
        bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("SecXApp");
        // Called before any event is expected.
        bridge.pageReady();
        shadowOf(Looper.getMainLooper()).idle();
        // Each call removes one recorded start, so the empty loop drains them all; afterwards
        // runTransferService and assertNull see only services the test itself caused.
        while (shadowOf(app).getNextStartedService() != null) {
            // drop the services the start itself launched
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ── Media downloads ────────────────────────────────────────────────────────────────────────

    @Test
    public void mediaDownloadLandsInMediaFolderWithProgressAndDoneEvents() throws Exception {
        // 300,000 seeded random bytes written where the server serves /media/clip.mp3; the
        // returned copy is what the saved file must equal.
        byte[] data = serve("media/clip.mp3", 300_000);
        // Slows the server's sending so at least one progress event with d > 0 shows up before
        // done.
        server.sendDelayMs = 15;
        String url = server.baseUrl() + "/media/clip.mp3";
        // Returns true when the request is accepted; the final false is the flag that, set true in
        // the listing test, leads to a gallery save.
        assertTrue(bridge.mediaDownload("d1", url, "clip.mp3", "audio/mpeg", "audio", false));
        runTransferService();
        pump(() -> events("dl").stream().anyMatch(e -> "done".equals(e.optString("st"))));

        List<JSONObject> ev = events("dl");
        // The first event for a new download is always queued, sent before the service runs.
        assertEquals("queued", ev.get(0).optString("st"));
        // d is the bytes so far and t the total, taken from the response size.
        JSONObject run = ev.stream().filter(e -> "run".equals(e.optString("st")) && e.optLong("d") > 0).findFirst().orElse(null);
        assertNotNull("progress event", run);
        assertEquals(data.length, run.optLong("t"));
        JSONObject done = ev.get(ev.size() - 1);
        assertEquals("d1", done.optString("id"));
        assertEquals(url, done.optString("url"));
        assertEquals(data.length, done.optLong("d"));
        // The saved name is "m_", the lowercase SHA-1 hex of the URL exactly as passed, then the
        // extension from the file name, under secxmedia in external files.
        File out = new File(app.getExternalFilesDir(null), "secxmedia/m_" + sha1(url) + ".mp3");
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        // Lets the service finish its bookkeeping so nothing runs into the next test.
        waitFor(() -> TransferService.inFlight.get() == 0, 5000);
    }

    @Test
    public void mediaCancelStopsTheDownloadAndReportsItsBytes() throws Exception {
        // 2 MB at a 30 ms send delay keeps the download running long enough to cancel it partway.
        byte[] data = serve("media/big.mp4", 2_000_000);
        server.sendDelayMs = 30;
        String url = server.baseUrl() + "/media/big.mp4";
        bridge.mediaDownload("d2", url, "big.mp4", "video/mp4", "video", false);
        runTransferService();
        // Cancel only once real bytes have arrived, so the cancel event must report 0 < d < total.
        pump(() -> events("dl").stream().anyMatch(e -> "run".equals(e.optString("st")) && e.optLong("d") > 0));
        bridge.mediaCancel("d2");
        pump(() -> events("dl").stream().anyMatch(e -> "cancel".equals(e.optString("st"))));
        JSONObject cancel = events("dl").stream().filter(e -> "cancel".equals(e.optString("st"))).findFirst().get();
        assertEquals("d2", cancel.optString("id"));
        assertEquals(url, cancel.optString("url"));
        assertTrue(cancel.optLong("d") > 0 && cancel.optLong("d") < data.length);
        assertEquals(data.length, cancel.optLong("t"));

        waitFor(() -> TransferService.inFlight.get() == 0, 5000);
        File dir = new File(app.getExternalFilesDir(null), "secxmedia");
        String[] left = dir.list();
        // Neither the finished name nor a partial file may remain after cancel.
        assertEquals("no file or .part left", 0, left == null ? 0 : left.length);
        // A cancelled download ends with cancel only, never with done or fail as well.
        assertTrue(events("dl").stream().noneMatch(e -> "done".equals(e.optString("st")) || "fail".equals(e.optString("st"))));
        assertEquals("[]", bridge.mediaList());
    }

    @Test
    public void mediaListPendingStatsOpenAndDeleteActOnDownloads() throws Exception {
        // Under 16 KB, so the download ends quickly without a send delay.
        byte[] data = serve("media/photo.jpg", 5000);
        String url = "/media/photo.jpg"; // page-relative: fetched from the app's server
        // The true flag here leads to the gallery save checked below.
        bridge.mediaDownload("d3", url, "photo.jpg", "image/jpeg", "image", true);
        // Readable before the service starts; the request shows as queued.
        JSONArray pending = new JSONArray(bridge.mediaPending());
        assertEquals("d3", pending.getJSONObject(0).getString("id"));
        assertEquals("queued", pending.getJSONObject(0).getString("st"));
        runTransferService();
        pump(() -> events("dl").stream().anyMatch(e -> "done".equals(e.optString("st"))));

        assertEquals("[]", bridge.mediaPending());
        // The name hashes the relative URL as given, not the absolute one it was fetched from.
        File file = new File(app.getExternalFilesDir(null), "secxmedia/m_" + sha1(url) + ".jpg");
        // The gallery save goes through MediaScannerConnection, whose shadow records the scanned
        // paths.
        assertTrue("saved to the gallery", ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        JSONArray list = new JSONArray(bridge.mediaList());
        assertEquals(1, list.length());
        assertEquals(url, list.getJSONObject(0).getString("url"));
        assertEquals(data.length, list.getJSONObject(0).getLong("size"));
        // bytes sums the sizes of the listed downloads and count is their number; with one file
        // both equal the single download.
        JSONObject stats = new JSONObject(bridge.mediaStats());
        assertEquals(data.length, stats.getLong("bytes"));
        assertEquals(1, stats.getInt("count"));

        // A second request for the same URL is answered at once from the registry.
        scripts.clear();
        // The same URL is already registered, so d4 reports done at once without a new service
        // start, as the assertNull below checks.
        assertTrue(bridge.mediaDownload("d4", url, "photo.jpg", "image/jpeg", "image", false));
        pump(() -> events("dl").stream().anyMatch(e -> "d4".equals(e.optString("id")) && "done".equals(e.optString("st"))));
        assertNull(shadowOf(app).getNextStartedService());

        // Registers a viewer for content URIs of type image/jpeg so that mediaOpen finds an
        // activity to start.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("image/jpeg");
        filter.addDataScheme("content");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // The file is handed out through the app's own content provider with a read grant, not as
        // a file path.
        assertTrue(bridge.mediaOpen(url, "", "image/jpeg"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.galrirel.app.files", view.getData().getAuthority());
        assertEquals("image/jpeg", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Another owner sees none of it.
        bridge.mediaSetOwner("+15550002");
        // Downloads are kept per owner: a different owner lists nothing and cannot open the file.
        assertEquals("[]", bridge.mediaList());
        assertFalse(bridge.mediaOpen(url, "", "image/jpeg"));
        // Switching back to the empty owner makes the earlier download visible again for the
        // delete checks.
        bridge.mediaSetOwner("");

        assertTrue(file.isFile());
        // Delete removes both the file and its registry entry, so the list and count drop to empty
        // and 0.
        assertTrue(bridge.mediaDelete(url));
        assertFalse(file.exists());
        assertEquals("[]", bridge.mediaList());
        assertEquals(0, new JSONObject(bridge.mediaStats()).getInt("count"));
    }

    @Test
    public void mediaDownloadOfMissingFileReportsFail() throws Exception {
        // Nothing is served at this path, so the server answers with an error.
        String url = server.baseUrl() + "/media/none.jpg";
        bridge.mediaDownload("d5", url, "none.jpg", "image/jpeg", "image", false);
        runTransferService();
        pump(() -> events("dl").stream().anyMatch(e -> "fail".equals(e.optString("st"))));
        assertEquals("[]", bridge.mediaPending());
        assertEquals("[]", bridge.mediaList());
        String[] left = new File(app.getExternalFilesDir(null), "secxmedia").list();
        // A failed download leaves no file or partial file in secxmedia.
        assertEquals(0, left == null ? 0 : left.length);
    }

    // ── Uploads ────────────────────────────────────────────────────────────────────────────────

    @Test
    public void chunkedUploadReachesServerWholeWithNotifications() throws Exception {
        // Turns off the single-request upload so the app must use the chunked protocol; parts of
        // 1000 bytes split 2500 bytes into 1000, 1000 and 500.
        server.allowSingle = false;
        server.chunkSize = 1000;
        byte[] data = random(2500);
        // Opens the per-token upload notification that uploadProgress and uploadEnd update.
        bridge.uploadStart("tok1", "report.bin");
        assertTrue(bridge.upStageBegin("u1", meta(2500, "report.bin")));
        // Staging chunks of 1200 and 1300 bytes do not match the server's 1000-byte parts; the app
        // re-splits the staged file when sending.
        assertTrue(bridge.upStageChunk("u1", Base64.encodeToString(Arrays.copyOfRange(data, 0, 1200), Base64.NO_WRAP)));
        assertTrue(bridge.upStageChunk("u1", Base64.encodeToString(Arrays.copyOfRange(data, 1200, 2500), Base64.NO_WRAP)));
        assertTrue(bridge.upStageCommit("u1"));
        // After commit, and before the service runs, the upload reads as queued.
        assertEquals("queued", new JSONObject(bridge.transferState("u1")).getString("st"));
        bridge.uploadProgress("tok1", 40);
        // The notification id is 31000 plus the low ten bits of the token's hash, so it lies in
        // 31000..32023 for any token.
        Notification shown = notification(null, 31000 + ("tok1".hashCode() & 0x3FF));
        assertEquals("upload_v1", shown.getChannelId());
        assertEquals("report.bin", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Uploading… 40%", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // The service goes foreground on its own fixed id using the upload channel.
        ServiceController<TransferService> svc = runTransferService();
        assertEquals(TransferService.NOTIFICATION_ID, shadowOf(svc.get()).getLastForegroundNotificationId());
        assertEquals("upload_v1", shadowOf(svc.get()).getLastForegroundNotification().getChannelId());
        pump(() -> events("up").stream().anyMatch(e -> "done".equals(e.optString("st"))));

        assertArrayEquals(data, Files.readAllBytes(new File(server.filesDir, "uploads/report.bin").toPath()));
        long chatPosts = server.requests.stream().filter(r -> r.equals("POST /inc/chat_api.php")).count();
        // Six posts to the chat endpoint: config, init, one per part (three) and finish.
        assertEquals("config, init, 3 parts, finish", 6, chatPosts);
        // The finish call closes the server session.
        assertTrue(server.sessions.isEmpty());
        // After the first part the run event reports d = 1000 of t = 2500.
        assertTrue(events("up").stream().anyMatch(e -> "run".equals(e.optString("st")) && e.optLong("d") == 1000 && e.optLong("t") == 2500));
        // The result carries the server's URL for the file and the recipient from meta.
        JSONObject res = new JSONObject(bridge.upResults()).getJSONObject("u1");
        assertEquals("/uploads/report.bin", res.getString("url"));
        assertEquals("u42", res.getString("to"));
        assertEquals("done", new JSONObject(bridge.transferState("u1")).getString("st"));
        // Once no upload is left the service stops itself.
        waitFor(() -> shadowOf(svc.get()).isStoppedBySelf(), 5000);

        bridge.uploadEnd("tok1", true);
        assertNull(notification(null, 31000 + ("tok1".hashCode() & 0x3FF)));
        // Acknowledging the result removes it, leaving an empty object.
        bridge.upAck("u1");
        assertEquals("{}", bridge.upResults());
    }

    @Test
    public void committedUploadCutOffByProcessEndCompletesAfterRestart() throws Exception {
        server.allowSingle = false;
        server.chunkSize = 1000;
        // The server refuses part 1 as busy, so the upload retries and is still unfinished when
        // the process is cut off.
        server.busyPart = 1;
        byte[] data = random(2500);
        assertTrue(bridge.upStageBegin("u1", meta(2500, "report.bin")));
        assertTrue(bridge.upStageChunk("u1", Base64.encodeToString(data, Base64.NO_WRAP)));
        assertTrue(bridge.upStageCommit("u1"));
        ServiceController<TransferService> svc = runTransferService();
        // Waits until at least one retry has been counted, so the upload is mid-way.
        pump(() -> TransferManager.uploads.get("u1").retries > 0);
        // The process ends: the service and its threads go, and so does the in-memory state.
        svc.destroy();
        svc.get().pool.shutdownNow();
        waitFor(() -> TransferService.inFlight.get() == 0, 5000);
        TransferManager.uploads.clear();
        TransferManager.uploadsLoaded = false;
        // From here every part is accepted.
        server.busyPart = -1;

        // A fresh start must launch TransferService again and pick the committed upload up from
        // what was stored on disk.
        activity = TestSupport.startMain(null);
        runTransferService();
        // Up to ten seconds, since the upload restarts from the server's protocol calls.
        waitFor(() -> bridge.transferState("u1").contains("\"done\""), 10000);
        assertArrayEquals(data, Files.readAllBytes(new File(server.filesDir, "uploads/report.bin").toPath()));
    }

    @Test
    public void uploadStagingRulesAndCancelDropServerSession() throws Exception {
        // The metadata has no "to", so staging is refused.
        assertFalse("no recipient", bridge.upStageBegin("bad", "{\"size\":10,\"name\":\"a.bin\"}"));
        assertTrue(bridge.upStageBegin("u2", meta(10, "a.bin")));
        // A chunk that would take the staged bytes past the declared 10 is refused.
        assertFalse("over the size", bridge.upStageChunk("u2", Base64.encodeToString(random(11), Base64.NO_WRAP)));
        assertTrue(bridge.upStageChunk("u2", Base64.encodeToString(random(6), Base64.NO_WRAP)));
        // Commit needs exactly the declared size; 6 of 10 is short.
        assertFalse("short of the size", bridge.upStageCommit("u2"));
        // A staged but uncommitted upload does not count as a transfer.
        assertEquals("none", new JSONObject(bridge.transferState("u2")).getString("st"));

        server.allowSingle = false;
        // 100-byte parts over 60,000 bytes make 600 parts, so the cancel lands while parts are
        // still being sent.
        server.chunkSize = 100;
        byte[] data = random(60_000);
        assertTrue(bridge.upStageBegin("u3", meta(data.length, "long.bin")));
        assertTrue(bridge.upStageChunk("u3", Base64.encodeToString(data, Base64.NO_WRAP)));
        assertTrue(bridge.upStageCommit("u3"));
        runTransferService();
        // Cancel only once the server has opened a session and the app has stored its upload id.
        pump(() -> !server.sessions.isEmpty() && !TransferManager.uploads.get("u3").uploadId.isEmpty());
        String uploadId = TransferManager.uploads.get("u3").uploadId;
        bridge.upCancel("u3");
        // Cancel tells the server to drop that upload id, after which the session and any partial
        // file are gone.
        waitFor(() -> server.uploadCancels.contains(uploadId), 5000);
        waitFor(() -> TransferService.inFlight.get() == 0, 5000);
        assertFalse(server.sessions.containsKey(uploadId));
        assertFalse(new File(server.filesDir, "uploads/long.bin").exists());
        // The staged local copy is deleted as well.
        assertFalse(TransferManager.getUploadFile(app, "u3").exists());
        assertEquals("none", new JSONObject(bridge.transferState("u3")).getString("st"));
    }

    // ── DownloadManager ────────────────────────────────────────────────────────────────────────

    @Test
    public void downloadInstallApkAndWebViewDownloadEnqueueToDownloadManager() {
        // The shadow records each enqueued request; counting from before makes the check
        // independent of earlier enqueues.
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        int before = dm.getRequestCount();
        bridge.download(server.baseUrl() + "/files/report.pdf");
        bridge.installApk(server.baseUrl() + "/download/app-release.apk");
        shadowOf(Looper.getMainLooper()).idle();
        // Calls the listener the activity set on the WebView, as the WebView does for a
        // page-started download.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(server.baseUrl() + "/data/doc",
                "UA/1", "attachment; filename=\"notes.txt\"", "text/plain", 12);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 3, dm.getRequestCount());

        ShadowDownloadManager.ShadowRequest file = request(dm, server.baseUrl() + "/files/report.pdf");
        assertEquals("report.pdf", String.valueOf(file.getTitle()));
        // Bridge downloads and the APK go to the GalriRel folder under Downloads; the APK title is
        // fixed, not taken from the URL.
        assertTrue(file.getDestination().getPath().endsWith("/Download/GalriRel/report.pdf"));
        ShadowDownloadManager.ShadowRequest apk = request(dm, server.baseUrl() + "/download/app-release.apk");
        assertEquals("GalriRel.apk", String.valueOf(apk.getTitle()));
        assertTrue(apk.getDestination().getPath().endsWith("/Download/GalriRel/GalriRel.apk"));
        ShadowDownloadManager.ShadowRequest web = request(dm, server.baseUrl() + "/data/doc");
        // For the listener path the title comes from the Content-Disposition file name and the
        // MIME type from the listener arguments.
        assertEquals("notes.txt", String.valueOf(web.getTitle()));
        assertEquals("text/plain", String.valueOf(web.getMimeType()));
        // This path saves to the Talkly folder under Downloads.
        assertTrue(web.getDestination().getPath().endsWith("/Download/Talkly/notes.txt"));
    }

    // ── Playback notification ──────────────────────────────────────────────────────────────────

    @Test
    public void mediaPlayProgressPauseStopDriveThePlaybackNotification() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Random noise keeps the PNG from compressing small, so sending it takes several delayed
        // steps.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(128, 128, java.awt.image.BufferedImage.TYPE_INT_RGB);
        Random noise = new Random(1);
        for (int i = 0; i < 128 * 128; i++) img.setRGB(i % 128, i / 128, noise.nextInt());
        javax.imageio.ImageIO.write(img, "png", png); // ~49 KB: served in 16 KB steps
        File art = new File(server.filesDir, "art/cover.png");
        art.getParentFile().mkdirs();
        Files.write(art.toPath(), png.toByteArray());

        server.sendDelayMs = 300; // the artwork arrives well after the first post
        bridge.mediaPlayEx("Evening song", "Mara", server.baseUrl() + "/art/cover.png", "community");
        // The first post happens before the artwork arrives, so it has no large icon yet.
        Notification n = notification(null, 8801);
        assertNull(n.getLargeIcon());
        assertEquals("media_v1", n.getChannelId());
        assertEquals("Evening song", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mara", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        // While playing the notification is ongoing and its first action is Pause.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Pause", String.valueOf(n.actions[0].title));
        // The artwork is fetched in the background and a later post adds it as the large icon.
        waitFor(() -> notification(null, 8801).getLargeIcon() != null, 5000);

        // The last argument is the playing flag: false shows Play and drops the ongoing flag, true
        // restores Pause.
        bridge.mediaProgress(12_000, 95_000, false);
        n = notification(null, 8801);
        assertEquals("Play", String.valueOf(n.actions[0].title));
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        bridge.mediaProgress(13_000, 95_000, true);
        assertEquals("Pause", String.valueOf(notification(null, 8801).actions[0].title));

        bridge.mediaPause();
        n = notification(null, 8801);
        assertEquals("Play", String.valueOf(n.actions[0].title));
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);

        // Stop removes the notification; a later mediaPlay with an empty artist and no art still
        // posts a new one.
        bridge.mediaStop();
        assertNull(notification(null, 8801));
        bridge.mediaPlay("Voice note", "");
        assertEquals("Voice note", notification(null, 8801).extras.getString(Notification.EXTRA_TITLE));
        bridge.mediaStop();
    }

    // ── Backup / restore status ────────────────────────────────────────────────────────────────

    @Test
    public void restoreNotifyRunsRestoreServiceAndEndsIt() {
        // A started restore asks for RestoreService to be started.
        bridge.restoreNotify("{\"state\":\"started\",\"percent\":0}");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RestoreService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records the start, so the service is built and given its start command
        // here.
        ServiceController<RestoreService> rs = Robolectric.buildService(RestoreService.class, start).create().startCommand(0, 1);
        assertTrue(RestoreService.sRunning);
        // Foreground on id 8202, the same id the bridge updates later.
        assertEquals(8202, shadowOf(rs.get()).getLastForegroundNotificationId());
        Notification fg = shadowOf(rs.get()).getLastForegroundNotification();
        assertEquals("backup_v1", fg.getChannelId());
        assertEquals("Restoring your chats", fg.extras.getString(Notification.EXTRA_TITLE));

        bridge.restoreNotify("{\"state\":\"progress\",\"percent\":40}");
        assertEquals("40%", String.valueOf(notification(null, 8202).extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Progress is also written to the shared prefs as job_restore_pct.
        assertEquals(40, App.getPrefs(app).getInt("job_restore_pct", -1));

        // On complete, totals becomes the notification text and a start with action "stop" is sent
        // to the service.
        bridge.restoreNotify("{\"state\":\"complete\",\"percent\":100,\"totals\":\"1,204 messages\"}");
        Notification done = notification(null, 8202);
        assertEquals("Import completed", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1,204 messages", String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("stop", stop.getAction());
        // Delivering the stop intent makes the service stop itself and clear sRunning.
        rs.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(rs.get()).isStoppedBySelf());
        assertFalse(RestoreService.sRunning);
    }

    @Test
    public void restoreServiceStopsAtMinuteCheckOnceJobLeavesActiveStates() {
        bridge.restoreNotify("{\"state\":\"started\",\"percent\":5}");
        ServiceController<RestoreService> rs = Robolectric.buildService(RestoreService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // After a minute the service checks the stored job state; started is still active, so it
        // keeps running and re-arms its check.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        assertFalse("still active: re-armed", shadowOf(rs.get()).isStoppedBySelf());
        bridge.restoreNotify("{\"state\":\"paused\",\"percent\":5}");
        // Paused is no longer active, so the next minute check stops the service.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        assertTrue(shadowOf(rs.get()).isStoppedBySelf());
        assertFalse(RestoreService.sRunning);
    }

    @Test
    public void restoreCancelledStopsRestoreService() {
        bridge.restoreNotify("{\"state\":\"started\",\"percent\":5}");
        ServiceController<RestoreService> rs = Robolectric.buildService(RestoreService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Cancelled sends the same stop action as complete.
        bridge.restoreNotify("{\"state\":\"cancelled\"}");
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("stop", stop.getAction());
        rs.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(rs.get()).isStoppedBySelf());
        // The state stays saved in prefs after the service ends.
        assertEquals("cancelled", App.getPrefs(app).getString("job_restore_state", ""));
    }

    @Test
    public void backupNotifyShowsProgressOnlyInBackgroundAndEndsIt() {
        bridge.backupNotify("{\"state\":\"progress\",\"percent\":10,\"text\":\"Saving photos\"}");
        // While the activity is in front no backup notification is posted.
        assertNull("foreground: none", notification("secx_backup", 8201));
        // Moving the activity to the background lets progress post under tag secx_backup and id
        // 8201.
        controller.pause().stop();
        bridge.backupNotify("{\"state\":\"progress\",\"percent\":30,\"text\":\"Saving photos\"}");
        Notification n = notification("secx_backup", 8201);
        assertEquals("backup_v1", n.getChannelId());
        assertEquals("Saving photos", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        bridge.backupNotify("{\"state\":\"complete\",\"percent\":100}");
        assertEquals("Backup complete", notification("secx_backup", 8201).extras.getString(Notification.EXTRA_TITLE));
        // Back in front, a further update clears the notification rather than posting.
        controller.restart().resume();
        bridge.backupNotify("{\"state\":\"complete\",\"percent\":100}");
        assertNull("back in foreground: cleared", notification("secx_backup", 8201));
    }

    // ── Tones ──────────────────────────────────────────────────────────────────────────────────

    @Test
    public void tonesChangedSyncsTonesAndMessagePushPlaysIt() throws Exception {
        // One tone is served from the data folder and one from the bundled assets path; only bell
        // is chosen.
        byte[] bell = serve("data/tones/bell.mp3", 4000);
        serve("inc/assets/tones/chime.mp3", 3000);
        server.tonePrefs.put("notif.msg_tone", "bell");
        server.tonePrefs.put("notif.call_tone", "none");
        // Tone sync runs in the background and stores its result in the secx_tones prefs; waiting
        // on message_tone avoids a race.
        bridge.tonesChanged();
        SharedPreferences tones = app.getSharedPreferences("secx_tones", 0);
        waitFor(() -> "bell".equals(tones.getString("message_tone", "")), 5000);
        String bellUrl = server.baseUrl() + "/data/tones/bell.mp3";
        assertTrue(tones.getLong("synced_at", 0) > 0);
        assertEquals(bellUrl, tones.getString("message_url", ""));
        assertEquals("none", tones.getString("call_tone", ""));
        // The synced copy is saved under files/tones, and its bytes must match the served file.
        File local = ToneUtils.getToneFile(app, bellUrl);
        assertEquals(new File(app.getFilesDir(), "tones"), local.getParentFile());
        assertArrayEquals(bell, Files.readAllBytes(local.toPath()));

        controller.pause().stop();
        // The media player shadow needs info for a data source before it can prepare it; this sets
        // 800 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(800, 0));
        // Only requests made after this point are checked, so the sync's own fetches don't count.
        int requests = server.requests.size();
        Bundle push = new Bundle();
        push.putString("type", "msg");
        push.putString("sender", "u7");
        push.putString("chat", "u7");
        push.putString("name", "Ana");
        push.putString("preview", "hi");
        // A message push received with the app in the background plays the message tone.
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(new RemoteMessage(push));
        assertNotNull(ToneUtils.player);
        assertEquals(DataSource.toDataSource(local.getPath()), shadowOf(ToneUtils.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ToneUtils.player).getState());
        // The tone is played from the local copy, with no new tone fetch.
        assertTrue("played from the synced copy", server.requests.subList(requests, server.requests.size()).stream()
                .noneMatch(r -> r.contains("/tones/")));
    }

    // ── Helpers ────────────────────────────────────────────────────────────────────────────────

    /** Starts the TransferService the app launched the way the system would, and returns it. */
    private ServiceController<TransferService> runTransferService() {
        // Keeps the script already evaluated, such as the queued event, before the service can
        // replace it.
        keepScript(activity.webView);
        // The next recorded start must be TransferService; setUp drained earlier ones.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("TransferService.launch", started);
        assertEquals(TransferService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(TransferService.class, started).create().startCommand(0, 1);
    }

    /** Runs the main looper one task at a time, keeping every evaluated script, until cond holds. */
    private void pump(BooleanSupplier cond) {
        // The shadow keeps only the last evaluated script, so running many tasks at once would
        // lose the ones in between.
        WebView wv = activity.webView;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Ten-second deadline; on failure the message lists every script kept so far.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            keepScript(wv);
            while (!looper.isIdle()) {
                looper.runOneTask();
                keepScript(wv);
            }
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("not met; scripts: " + scripts);
            try {
                // Sleeping lets background threads post more work to the main looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void keepScript(WebView wv) {
        String js = shadowOf(wv).getLastEvaluatedJavascript();
        // Reference comparison: a script object already seen is skipped, while a new evaluation
        // with equal text is kept.
        if (js != null && js != lastScript) {
            scripts.add(js);
            lastScript = js;
        }
    }

    /** The SECX_MediaDL._nat envelopes of kind k, in order. */
    private List<JSONObject> events(String k) {
        // Scripts without the envelope call, or that fail to parse, are skipped.
        List<JSONObject> out = new ArrayList<>();
        String head = "window.SECX_MediaDL._nat(";
        for (String js : scripts) {
            int i = js.indexOf(head);
            if (i < 0) continue;
            try {
                // The argument runs from the head to the last ")}catch"; for a script like
                // try{window.SECX_MediaDL._nat("{\"k\":\"dl\"}")}catch(e){} this gives the quoted
                // string "{\"k\":\"dl\"}".
                String quoted = js.substring(i + head.length(), js.lastIndexOf(")}catch"));
                // Wrapping the quoted argument in brackets lets JSONArray unescape it; the result
                // is then parsed as the event object.
                JSONObject e = new JSONObject(new JSONArray("[" + quoted + "]").getString(0));
                if (k.equals(e.optString("k"))) out.add(e);
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    private static ShadowDownloadManager.ShadowRequest request(ShadowDownloadManager dm, String uri) {
        // Scans ids from 0 to count plus one so the range reaches every id when the shadow numbers
        // from 1; no match fails the test.
        for (long id = 0; id <= dm.getRequestCount() + 1; id++) {
            DownloadManager.Request r = dm.getRequest(id);
            if (r != null && uri.equals(shadowOf(r).getUri().toString())) return shadowOf(r);
        }
        throw new AssertionError("no request for " + uri);
    }

    private Notification notification(String tag, int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing is posted under that tag and id, which the assertNull checks rely on.
        return shadowOf(nm).getNotification(tag, id);
    }

    private byte[] serve(String path, int size) throws Exception {
        byte[] data = random(size);
        // Written under the server's filesDir, so the server serves it at the same path.
        File f = new File(server.filesDir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return data;
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        // Seeded with the length, so the same size gives the same bytes in every run.
        new Random(n).nextBytes(b);
        return b;
    }

    private static String meta(long size, String name) {
        // The recipient u42 comes back as "to" in upResults; leaving "to" out makes upStageBegin
        // refuse, as the staging test shows.
        return "{\"size\":" + size + ",\"to\":\"u42\",\"name\":\"" + name + "\",\"type\":\"file\","
                + "\"mime\":\"application/octet-stream\",\"createdAt\":\"1700000000\",\"opts\":{\"caption\":\"c\"}}";
    }

    private static String sha1(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Lowercase hex, two digits a byte, so 20 digest bytes make a 40-character name part.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
