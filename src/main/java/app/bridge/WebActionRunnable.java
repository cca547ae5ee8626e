/*
 * Runs one of a set of MainActivity tasks, chosen by its action code and held against the activity
 * directly. Each case does one job: clearing page caches, deleting shared files, asking for
 * notification permission, sampling the top pixels of the page, reloading the page or resetting
 * downloaded web assets. Several codes lead to the same call. Codes 1 and 4 call onWebReady, codes
 * 7 and 11 rebuild with true or false, and codes 10, 17 and 19 call maybeShowSetupPrompts.
 */
package app.bridge;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.PixelCopy;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.galrirel.app.MainActivity;

import java.io.File;

public final class WebActionRunnable implements Runnable {
  /**
   * Case 5 clears the WebView cache and queues case 21 on NetUtil.executor. Case 21 then posts
   * case 22 back to the UI thread. Any unlisted value goes on with the setup prompts.
   */
  public final int action;
  public final MainActivity activity;

  public WebActionRunnable(final MainActivity activity, final int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void run() {
    MainActivity activity = this.activity;
    // Every case ends with a return, so no case falls through into the next.
    switch (action) {
      case 0: {
        // Clear the page's caches and service workers, then report back.
        activity.runScript(
            "(async function(){try{if(window.caches){for(const k of await caches.keys())"
                + "await caches.delete(k)}if(navigator.serviceWorker){"
                + "for(const r of await navigator.serviceWorker.getRegistrations())"
                + "await r.unregister()}}catch(e){}try{SecXApp.clearAppCacheDone()}catch(e){}})()");
        return;
      }
      case 1: {
        activity.onWebReady();
        return;
      }
      case 2: {
        activity.getClass();
        File shareDir = new File(activity.getCacheDir(), "share");
        // listFiles returns null when the directory is missing or cannot be read, and nothing is
        // deleted then.
        File[] entries = shareDir.listFiles();
        if (entries != null) {
          for (File f : entries) {
            // The stored type key is removed whether or not the delete succeeded, with one apply
            // for each file.
            f.delete();
            // Drop the stored type along with the file.
            activity.getSharedPreferences("secx", Context.MODE_PRIVATE).edit()
                .remove("share_type_" + f.getName()).apply();
          }
        }
        return;
      }
      case 3: {
        activity.getClass();
        // From Android 13 on, posting notifications needs a runtime permission, so a missing grant
        // goes to the permission launcher. On older versions, or once the permission is granted,
        // the settings check runs instead.
        if (Build.VERSION.SDK_INT >= 33
            && ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
          activity.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
          // Notifications may still be switched off in the system settings;
          // open them so the user can turn them back on.
          if (!new NotificationManagerCompat(activity).areNotificationsEnabled()) {
            try {
              activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                  .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
            } catch (Throwable ignored) {}
          }
        }
        return;
      }
      case 4: {
        activity.onWebReady();
        return;
      }
      case 5: {
        activity.getClass();
        if (activity.webView != null) {
          // Passing true clears the WebView's disk cache as well as its memory cache.
          activity.webView.clearCache(true);
        }
        // The file deletion and asset reset run on NetUtil.executor as case 21.
        NetUtil.executor.execute(
            new WebActionRunnable(
                activity, 21));
        return;
      }
      case 6: {
        activity.getClass();
        // This case only sets the flag; nothing here reads it.
        activity.buildReloading = true;
        return;
      }
      case 7: {
        activity.getClass();
        // Case 11 makes the same call with false.
        activity.refreshSettingsAndBuild(true);
        return;
      }
      case 8: {
        activity.getClass();
        ToneUtils.syncTones(activity.getApplicationContext());
        return;
      }
      case 9: {
        activity.getClass();
        MainActivity act = activity;
        // Sampling needs an unlocked theme, API 26 for PixelCopy, a WebView, a ready page and an
        // activity that is not finishing. If any condition is missing, the case ends without a
        // sample.
        if (act.themeLocked || Build.VERSION.SDK_INT < 26 || act.webView == null)
          return;
        if (!act.pageReady) return;
        if (act.isFinishing()) return;
        int tw = act.webView.getWidth();
        int tall = act.webView.getHeight();
        // A view narrower or shorter than 8 pixels, as it is before layout gives it a size, is
        // skipped.
        if (tw < 8 || tall < 8) return;
        int[] wl = new int[2];
        // PixelCopy reads from the window surface, so the source rectangle is offset by the
        // WebView's position in the window.
        act.webView.getLocationInWindow(wl);
        // Copy the top two pixel rows of the page for sampling.
        try {
          Bitmap bm = Bitmap.createBitmap(tw, 2, Bitmap.Config.ARGB_8888);
          // The copy completes asynchronously. ScreenshotCopyCallback is built with the width,
          // window position and full height, and it is called on uiHandler.
          PixelCopy.request(activity.getWindow(),
              new Rect(wl[0], wl[1], wl[0] + tw, wl[1] + 2), bm,
              new ScreenshotCopyCallback(act, tw, wl, tall), activity.uiHandler);
        } catch (Throwable t) { Log.w("Acme", "bar sample", t); }
        return;
      }
      case 10: {
        activity.getClass();
        activity.maybeShowSetupPrompts();
        return;
      }
      case 11: {
        activity.getClass();
        activity.refreshSettingsAndBuild(false);
        return;
      }
      case 12: {
        activity.getClass();
        ReplyQueue.flushReplies(activity.getApplicationContext());
        return;
      }
      case 13: {
        activity.getClass();
        MainActivity.applyScreenSecurity(activity);
        return;
      }
      case 14: {
        activity.getClass();
        DiagnosticsLogger.writeReport(activity);
        return;
      }
      case 15: {
        activity.getClass();
        DiagnosticsLogger.dumpStatus(activity);
        return;
      }
      case 16: {
        activity.getClass();
        DiagnosticsLogger.flushLogs(activity);
        return;
      }
      case 17: {
        activity.getClass();
        activity.maybeShowSetupPrompts();
        return;
      }
      case 18: {
        activity.getClass();
        // The flag is cleared before the early-return checks, so it is false on every path out of
        // this case.
        activity.readyCheckScheduled = false;
        MainActivity readyAct = activity;
        // The reload happens only when both unusedFlag and secondaryFlag are true; after loading,
        // another ready check is scheduled.
        if (readyAct.isFinishing() || readyAct.webView == null || !readyAct.unusedFlag || !readyAct.secondaryFlag)
          return;
        readyAct.webView.loadUrl("https://talkly.example/ai.php");
        readyAct.scheduleReadyCheck();
        return;
      }
      case 19: {
        activity.getClass();
        activity.maybeShowSetupPrompts();
        return;
      }
      case 20: {
        activity.getClass();
        // blankOnRecord is true only while recording and when the "blank_rec" preference is set.
        // applyScreenSecurity runs after the value is updated.
        MainActivity.blankOnRecord =
            MainActivity.recording
                && activity.getSharedPreferences("secx", Context.MODE_PRIVATE)
                    .getBoolean("blank_rec", false);
        MainActivity.applyScreenSecurity(activity);
        return;
      }
      case 21: {
        activity.getClass();
        // Drop every stored copy of the web assets, in memory, on disk and in
        // prefs, then reload the page on the main thread.
        WebAssets.storedFiles.clear();
        WebAssets.liveManifest = null;
        // webRoot becomes an empty string, not null.
        WebAssets.webRoot = "";
        WebAssets.deleteRecursive(WebAssets.webDir(activity));
        activity.getSharedPreferences("secx", Context.MODE_PRIVATE).edit()
            .remove("live_manifest").remove("web_build_seen").apply();
        // lastWebBuild is cleared together with the web_build_seen preference, so no record of the
        // last build is left when the rebuild is called.
        activity.lastWebBuild = "";
        activity.refreshSettingsAndBuild(false);
        // WebView calls must run on the UI thread, so the reload is posted back as case 22.
        activity.runOnUiThread(
            new WebActionRunnable(
                activity, 22));
        return;
      }
      case 22: {
        // The WebView can be null by the time this runs, hence the check.
        if (activity.webView != null) activity.webView.loadUrl("https://talkly.example/ai.php");
        return;
      }
      case 23: {
        activity.getClass();
        // The pending flag is reset before any download, so one pending update is handled once.
        // Without a live manifest the update is dropped and nothing is downloaded.
        if (WebAssets.updatePending) {
          WebAssets.updatePending = false;
          if (WebAssets.liveManifest != null) {
            WebAssets.logSyncStatus(activity, WebAssets.downloadMissing(activity));
          }
        }
        return;
      }
      case 24: {
        activity.getClass();
        activity.checkUiReady();
        return;
      }
      default: {
        activity.getClass();
        activity.maybeShowSetupPrompts();
        return;
      }
    }
  }
}
