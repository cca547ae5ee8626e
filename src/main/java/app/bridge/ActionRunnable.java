/*
 * Carries out one of several bridge requests on the MainActivity reached through the owning
 * JsBridge. The requests are stopping in-app speech input, clearing chat notifications and their
 * stored markers, opening notification-access or voice-input settings, sending the task to the
 * back, adding a home-screen shortcut, requesting the assistant role, syncing tones and three
 * diagnostics calls. Several branches wrap their system calls in catch blocks for Throwable. In
 * those branches a failure ends the request quietly and nothing reaches the caller.
 */
package app.bridge;

import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.SpeechRecognizer;

import com.galrirel.app.App;
import com.galrirel.app.MainActivity;

// One Runnable for several bridge actions; `action` selects the branch.
public final class ActionRunnable implements Runnable {
  /**
   * Codes 0 through 8 each have their own branch. Every other value falls to the default branch,
   * which flushes the diagnostic logs.
   */
  public final int action;
  /**
   * Its activity field supplies the MainActivity that every branch works on.
   */
  public final JsBridge owner;

  public ActionRunnable(final JsBridge owner, final int action) {
    this.action = action;
    this.owner = owner;
  }

  @Override
  public final void run() {
    JsBridge activity = this.owner;
    switch (action) {
      case 0: {
        // Stops the in-progress listen.
        SpeechRecognizer recognizer = activity.activity.speechRecognizer;
        // A null recognizer means no in-app listen was started, so there is nothing to stop. An
        // exception from stopListening is ignored.
        if (recognizer == null) return;
        try {
          recognizer.stopListening();
        } catch (Throwable ignored) {}
        return;
      }
      case 1: {
        // Cancel the app's chat notifications, then drop their stored
        // "h_" and "ld_" markers.
        Context context = activity.activity;
        try {
          NotificationManager nm =
              (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
          if (nm != null) {
            if (Build.VERSION.SDK_INT >= 26) {
              // Each notification is checked in its own try block, so one that throws does not
              // keep the rest from being cancelled. Only the seven listed channel ids match; any
              // other notification of the app stays posted.
              for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                try {
                  if (sbn.getNotification() != null) {
                    String channelId = sbn.getNotification().getChannelId();
                    if ("msg_v3".equals(channelId) || "react_v1".equals(channelId)
                        || "capture_v1".equals(channelId) || "missed_v1".equals(channelId)
                        || "social_v1".equals(channelId) || "secure_v1".equals(channelId)
                        || "remind_v1".equals(channelId)) {
                      // Cancelling by tag and id together removes exactly this posted
                      // notification, because one id can be posted under several tags.
                      nm.cancel(sbn.getTag(), sbn.getId());
                    }
                  }
                } catch (Throwable ignored) {}
              }
            } else {
              // No channels before Android 8; cancel by each stored key.
              for (String k : context.getSharedPreferences("secx", Context.MODE_PRIVATE)
                  .getAll().keySet()) {
                // The text after the two-character prefix is passed on, so a key "h_abc" cancels
                // with "abc". Keys that lack the prefix are skipped.
                if (k.startsWith("h_")) NotifyHelper.cancelChatNotifications(context, k.substring(2));
              }
            }
          }
        } catch (Throwable ignored) {}
        // Marker removal has its own try block, so it runs even when cancelling failed. Keys such
        // as "h_abc" or "ld_abc" are removed and all other keys are kept.
        try {
          SharedPreferences.Editor ed = App.getPrefs(context).edit();
          for (String k : context.getSharedPreferences("secx", Context.MODE_PRIVATE)
              .getAll().keySet()) {
            if (k.startsWith("h_") || k.startsWith("ld_")) ed.remove(k);
          }
          // apply queues the removals to be written in the background, so this branch does not
          // wait for the disk.
          ed.apply();
        } catch (Throwable ignored) {}
        return;
      }
      case 2: {
        // Opens the system screen where notification access is granted.
        activity.getClass();
        try {
          // If no activity handles this settings action, the exception is swallowed and nothing
          // opens.
          activity.activity.startActivity(
              new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        } catch (Throwable ignored) {}
        return;
      }
      case 3: {
        // Passing true lets the task move back from any activity in it, not only from its root.
        // The activity is not finished, so the app resumes where it was.
        activity.activity.moveTaskToBack(true);
        return;
      }
      case 4: {
        // This uses the launcher entry of this package when the package manager has one.
        Intent launchIntent =
            activity.activity.getPackageManager().getLaunchIntentForPackage(activity.activity.getPackageName());
        // Without a launcher entry, an explicit ACTION_MAIN intent for the current activity's
        // class is used as the launch target.
        if (launchIntent == null) {
          launchIntent = new Intent(activity.activity, activity.activity.getClass());
          launchIntent.setAction(Intent.ACTION_MAIN);
        }
        // NEW_TASK is needed because the shortcut starts the app from outside its own task.
        // CLEAR_TOP removes any activities above an existing instance of the target.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Prefer a pinned shortcut on Android 8+; fall back to the legacy
        // install broadcast.
        try {
          if (Build.VERSION.SDK_INT >= 26) {
            android.content.pm.ShortcutManager sm =
                (android.content.pm.ShortcutManager) activity.activity.getSystemService(Context.SHORTCUT_SERVICE);
            // If the shortcut service is missing or pinning is unsupported, control falls through
            // to the broadcast below.
            if (sm != null && sm.isRequestPinShortcutSupported()) {
              ShortcutHelper.prepare();
              ShortcutInfo pinShort = ShortcutHelper.longLabel(ShortcutHelper.shortLabel(ShortcutHelper.createBuilder(activity.activity)))
                  .setIcon(Icon.createWithResource(activity.activity, activity.activity.getApplicationInfo().icon))
                  .setIntent(launchIntent)
                  .build();
              // The return skips the broadcast only after the pin request was made. An exception
              // anywhere in this block also falls through to the broadcast.
              k.ShortcutPinner.requestPinShortcut(sm, pinShort);
              return;
            }
          }
        } catch (Throwable ignored) {}
        try {
          // The legacy broadcast carries the launch intent, a fixed label and the app icon
          // resource for launchers that accept it.
          Intent installIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
          installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
          installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Acme AI");
          installIntent.putExtra(
              Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity.activity, activity.activity.getApplicationInfo().icon));
          activity.activity.sendBroadcast(installIntent);
        } catch (Throwable ignored) {}
        return;
      }
      case 5: {
        DiagnosticsLogger.dumpStatus(activity.activity);
        return;
      }
      case 6: {
        // Request the role when it is available and not yet held; otherwise
        // open the voice input settings.
        MainActivity act = activity.activity;
        try {
          if (Build.VERSION.SDK_INT >= 29) {
            RoleManager rm = (RoleManager) act.getSystemService(Context.ROLE_SERVICE);
            // The role is requested only when it exists on the device and the app does not hold it
            // yet. If the role is already held, voice input settings open instead.
            if (rm != null && DeviceCompat.isAssistantRoleAvailable(rm)
                && !DeviceCompat.isAssistantRoleHeld(rm)) {
              // Request code 4471 is what the activity's result handling sees for this request.
              act.startActivityForResult(
                  DeviceCompat.createAssistantRoleIntent(rm), 4471);
              return;
            }
          }
          act.startActivity(new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS));
        } catch (Throwable err) {
          // If the role lookup or the first settings start throws, voice input settings are tried
          // once more. A second failure is ignored.
          try {
            act.startActivity(new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS));
          } catch (Throwable ignored) {}
        }
        return;
      }
      case 7: {
        DiagnosticsLogger.writeReport(activity.activity);
        return;
      }
      case 8: {
        ToneUtils.syncTones(activity.activity.getApplicationContext());
        return;
      }
      default: {
        DiagnosticsLogger.flushLogs(activity.activity);
        return;
      }
    }
  }
}
