/*
 * Holds one request from JsBridge and, when run, performs the step chosen by action. The steps are
 * a biometric unlock prompt, a one-time location fix, starting screen sharing, opening a URL,
 * asking for contacts or location permission, and reading the clipboard; any other number goes to
 * NotifyHelper.cancelChatNotifications. Every branch works through the host's MainActivity.
 * Depending on the branch, argument is a JavaScript callback name, a JSON screen-share config, a
 * URL, or the value handed to the notification helper. Results reach the page through callback
 * objects built from host and argument, or through script strings run by the activity.
 */
package app.bridge;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.galrirel.app.LiveLocationService;
import com.galrirel.app.MainActivity;
import com.galrirel.app.ScreenShare;

import permissions.JsPromptRunnable;
import util.StringUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Runs one of several bridge actions, chosen by the action number. */
public final class BridgeActionTask implements Runnable {
    /**
     * Picks the branch in run: 0 to 6 each have their own case, and every other value falls to the
     * notification-cancel default.
     */
    public final int action;
    public final JsBridge host;
    public final String argument;

    public BridgeActionTask(JsBridge host, String argument, int action) {
        this.action = action;
        this.host = host;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                String cb = this.argument;
                JsBridge bridge = this.host;
                MainActivity activity = bridge.activity;
                try {
                    Executor ex;
                    // API 28 and up takes the main-thread executor from ContextCompat, while older
                    // versions use a Handler on the activity's main looper, so authentication
                    // callbacks run on the main thread either way.
                    if (Build.VERSION.SDK_INT >= 28) {
                        ex = ContextCompat.getMainExecutor(activity);
                    } else {
                        ex = new androidx.biometric.HandlerExecutor(new Handler(activity.getMainLooper()));
                    }
                    androidx.biometric.BiometricPrompt prompt = new androidx.biometric.BiometricPrompt(activity, ex, new ScriptCallbackTask(bridge, cb));
                    androidx.biometric.PromptInfoBuilder info = new androidx.biometric.PromptInfoBuilder();
                    info.mDescription = null;
                    info.mIsConfirmationRequired = true;
                    info.mIsDeviceCredentialAllowed = false;
                    info.mTitle = "Unlock GalriRel";
                    info.mSubtitle = "Use your fingerprint or face";
                    info.mNegativeButtonText = "Use PIN";
                    info.mAllowedAuthenticators = 255;
                    prompt.authenticate(info.build());
                } catch (Throwable t) {
                    // If building or starting the prompt throws, the page callback gets false.
                    // JSONObject.quote turns cb into an escaped JavaScript string literal for
                    // indexing window. The script's own try/catch swallows a missing or failing
                    // callback.
                    activity.runScript("try{window[" + JSONObject.quote(cb) + "](false)}catch(e){}");
                }
                return;
            }
            case 1: {
                JsBridge bridge = this.host;
                bridge.getClass();
                String cb = this.argument;
                // Every exit of this branch hands done onward, either to a StringUtils helper or
                // to the listener and timeout task, so the page callback is always tied to this
                // request.
                StringCallback done = new StringCallback(bridge, cb);
                Context ctx = bridge.activity;
                ctx.getClass();
                // Only proceed if a location permission is granted; otherwise resolve as denied.
                if (ContextCompat.checkSelfPermission(ctx, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(ctx, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    StringUtils.sendDenied(done);
                    return;
                }
                LocationManager lm = (LocationManager) ctx.getSystemService("location");
                // getSystemService can return null, and that case is reported as unavailable
                // rather than failing.
                if (lm == null) {
                    StringUtils.sendUnavailable(done);
                    return;
                }
                // Each provider check is guarded on its own, so an exception from one only marks
                // that provider as off and leaves the other check unaffected.
                boolean gps = false;
                try {
                    gps = lm.isProviderEnabled("gps");
                } catch (Throwable ignored) {
                }
                boolean net = false;
                try {
                    net = lm.isProviderEnabled("network");
                } catch (Throwable ignored) {
                }
                if (gps || net) {
                    // Fast path: use a last-known position younger than 30 seconds.
                    Location known = LiveLocationService.getBestLastKnownLocation(lm);
                    // The age test uses wall-clock time. A fix stamped 12,000 ms ago passes the
                    // 30,000 ms limit and is sent at once; one 45,000 ms old falls through to a
                    // fresh request.
                    if (known != null && System.currentTimeMillis() - known.getTime() < 30000L) {
                        StringUtils.sendLocation(done, JsBridge.locationToJson(known));
                    } else {
                        // The same flag, LocationManager, listener and done are given to both the
                        // listener and the delayed timeout task, so both see one shared state for
                        // this request.
                        AtomicBoolean fired = new AtomicBoolean(false);
                        Handler h = new Handler(Looper.getMainLooper());
                        OneShotLocationListener listener = new OneShotLocationListener(fired, lm, done);
                        try {
                            // When both providers are on, both are asked, and the single listener
                            // receives their updates.
                            if (gps) {
                                lm.requestSingleUpdate("gps", listener, Looper.getMainLooper());
                            }
                            if (net) {
                                lm.requestSingleUpdate("network", listener, Looper.getMainLooper());
                            }
                        } catch (SecurityException se) {
                            // A SecurityException is reported as denied and any other failure as
                            // unavailable. In both cases the method returns before the 10-second
                            // timeout is posted.
                            StringUtils.sendDenied(done);
                            return;
                        } catch (Throwable t) {
                            StringUtils.sendUnavailable(done);
                            return;
                        }
                        // Timeout handling after 10 seconds.
                        h.postDelayed(new JsPromptRunnable(fired, lm, listener, done, 3), 10000L);
                    }
                } else {
                    // With neither provider enabled, the branch reports disabled without reading a
                    // last-known fix.
                    StringUtils.sendDisabled(done);
                }
                return;
            }
            case 2: {
                String cb = this.argument;
                JsBridge bridge = this.host;
                MainActivity activity = bridge.activity;
                activity.getClass();
                try {
                    // A null or empty config becomes "{}", so fps defaults to 10. The value is
                    // clamped to 2..15: 30 becomes 15 and 0 becomes 2. A parse error is ignored
                    // and leaves ScreenShare.maxFps unchanged.
                    String cfgRaw = (cb == null || cb.isEmpty()) ? "{}" : cb;
                    int fps = new JSONObject(cfgRaw).optInt("fps", 10);
                    int f = Math.max(2, Math.min(15, fps));
                    ScreenShare.maxFps = f;
                } catch (Throwable ignored) {
                }
                // A second start while sharing is active only emits an error screen event.
                if (ScreenShare.sharing) { MainActivity.sendScreenEvent(0, 0, "error", "already sharing"); return; }
                boolean block;
                // The preference defaults to true, so the warning dialog appears unless block_ss
                // was stored as false.
                block = activity.getSharedPreferences("secx", Context.MODE_PRIVATE).getBoolean("block_ss", true);
                if (block) {
                    // Only the positive button leads on, through MainActivityClickListener with
                    // code 0. The negative button and dismissing the dialog both go to the
                    // cancellation listeners.
                    new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                            .setTitle("Block screenshots is on")
                            .setMessage("While you share your screen, GalriRel's own screens will appear black to the others (screenshot blocking protects them). Other apps and your home screen are shared normally.")
                            .setPositiveButton("Continue", new MainActivityClickListener(activity, 0))
                            .setNegativeButton("Cancel", new CancelledErrorClickListener())
                            .setOnCancelListener(new CancelledErrorCancelListener())
                            .show();
                } else activity.startScreenCapture();
                return;
            }
            case 3: {
                this.host.activity.openExternalUrl(this.argument);
                return;
            }
            case 4: {
                JsBridge bridge = this.host;
                MainActivity activity = bridge.activity;
                // A request from a page the activity doesn't accept is dropped silently, and its
                // callback is never called.
                if (!activity.isTrustedPage()) return;
                String cb = this.argument;
                PermissionCallback done = new PermissionCallback(bridge, cb, 1);
                // An existing grant answers true at once. Otherwise done is stored in
                // activity.permissionCallback before the single-permission launcher starts, so it
                // is already set when the result comes in.
                if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) { done.accept(Boolean.TRUE); return; }
                activity.permissionCallback = done;
                activity.singlePermissionLauncher.launch("android.permission.READ_CONTACTS");
                return;
            }
            case 5: {
                MainActivity activity = this.host.activity;
                if (!activity.isTrustedPage()) return; // only the real app may read the clipboard

                String cb = this.argument;
                // Starts as an error object and is replaced only when reading and serialising both
                // succeed, so the callback always receives one JSON string.
                String json = "{\"error\":\"failed\"}";
                try {
                    String text = "";
                    ClipboardManager cm = (ClipboardManager) activity.getSystemService("clipboard");
                    // An empty or absent clip yields {"text":""} rather than the error object.
                    if (cm != null && cm.hasPrimaryClip()) {
                        ClipData cd = cm.getPrimaryClip();
                        if (cd != null && cd.getItemCount() > 0) {
                            // Only the first item is read. coerceToText turns non-text items, such
                            // as URIs or intents, into text using the activity as context.
                            CharSequence t = cd.getItemAt(0).coerceToText(activity);
                            text = t != null ? t.toString() : "";
                        }
                    }
                    json = new JSONObject().put("text", text).toString();
                } catch (Throwable ignored) {
                }
                // The JSON text is quoted again, so the callback receives a string that it must
                // parse itself.
                activity.runScript("try{window[" + JSONObject.quote(cb) + "](" + JSONObject.quote(json) + ")}catch(e){}");
                return;
            }
            case 6: {
                JsBridge bridge = this.host;
                bridge.getClass();
                String cb = this.argument;
                PermissionCallback done = new PermissionCallback(bridge, cb, 2);
                MainActivity activity = bridge.activity;
                activity.getClass();
                // A grant of either fine or coarse location counts. Otherwise both are requested
                // together through the multi-permission launcher, with done kept in
                // pendingGrantCallback first.
                if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    done.accept(Boolean.TRUE);
                } else {
                    activity.pendingGrantCallback = done;
                    activity.webPermissionLauncher.launch(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
                }
                return;
            }
            default: {
                NotifyHelper.cancelChatNotifications(this.host.activity, this.argument);
                return;
            }
        }
    }
}
