package app.bridge;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.galrirel.app.App;
import com.galrirel.app.LiveLocationService;
import com.galrirel.app.MainActivity;
import com.galrirel.app.ScreenShare;

import compat.ForegroundStarter;
import permissions.JsPromptRunnable;
import util.StringUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Runs one of several bridge actions, chosen by the action number. */
public final class BridgeActionTask implements Runnable {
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
                JsBridge h = this.host;
                MainActivity a = h.activity;
                try {
                    Object lock = ForegroundStarter.lock;
                    Executor ex;
                    if (Build.VERSION.SDK_INT >= 28) {
                        ex = ForegroundStarter.getMainExecutor(a);
                    } else {
                        ex = new androidx.biometric.HandlerExecutor(new Handler(a.getMainLooper()));
                    }
                    androidx.biometric.BiometricPrompt pd = new androidx.biometric.BiometricPrompt(a, ex, new ScriptCallbackTask(h, cb));
                    androidx.biometric.PromptInfoBuilder pi = new androidx.biometric.PromptInfoBuilder();
                    pi.mDescription = null;
                    pi.mIsConfirmationRequired = true;
                    pi.mIsDeviceCredentialAllowed = false;
                    pi.mTitle = "Unlock GalriRel";
                    pi.mSubtitle = "Use your fingerprint or face";
                    pi.mNegativeButtonText = "Use PIN";
                    pi.mAllowedAuthenticators = 255;
                    pd.authenticate(pi.build());
                } catch (Throwable t) {
                    a.runScript("try{window[" + JSONObject.quote(cb) + "](false)}catch(e){}");
                }
                return;
            }
            case 1: {
                JsBridge h2 = this.host;
                h2.getClass();
                String cb2 = this.argument;
                StringCallback done = new StringCallback(h2, cb2);
                Context ctx = h2.activity;
                ctx.getClass();
                // Only proceed if a location permission is granted; otherwise resolve as denied.
                if (ForegroundStarter.checkSelfPermission(ctx, "android.permission.ACCESS_FINE_LOCATION") != 0
                        && ForegroundStarter.checkSelfPermission(ctx, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                    StringUtils.sendDenied(done);
                    return;
                }
                LocationManager lm = (LocationManager) ctx.getSystemService("location");
                if (lm == null) {
                    StringUtils.sendUnavailable(done);
                    return;
                }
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
                    if (known != null && System.currentTimeMillis() - known.getTime() < 30000L) {
                        StringUtils.sendLocation(done, JsBridge.locationToJson(known));
                    } else {
                        AtomicBoolean fired = new AtomicBoolean(false);
                        Handler h = new Handler(Looper.getMainLooper());
                        OneShotLocationListener listener = new OneShotLocationListener(fired, lm, done);
                        try {
                            if (gps) {
                                lm.requestSingleUpdate("gps", listener, Looper.getMainLooper());
                            }
                            if (net) {
                                lm.requestSingleUpdate("network", listener, Looper.getMainLooper());
                            }
                        } catch (SecurityException se) {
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
                    StringUtils.sendDisabled(done);
                }
                return;
            }
            case 2: {
                String cb3 = this.argument;
                JsBridge h3 = this.host;
                MainActivity a2 = h3.activity;
                a2.getClass();
                try {
                    String cfgRaw = (cb3 == null || cb3.isEmpty()) ? "{}" : cb3;
                    int fps = new JSONObject(cfgRaw).optInt("fps", 10);
                    int f = Math.max(2, Math.min(15, fps));
                    ScreenShare.maxFps = f;
                } catch (Throwable ignored) {
                }
                if (ScreenShare.sharing) { MainActivity.sendScreenEvent(0, 0, "error", "already sharing"); return; }
                boolean started = App.started;
                boolean block;
                block = a2.getSharedPreferences("secx", 0).getBoolean("block_ss", true);
                if (block) {
                    new AlertDialog.Builder(a2, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                            .setTitle("Block screenshots is on")
                            .setMessage("While you share your screen, GalriRel's own screens will appear black to the others (screenshot blocking protects them). Other apps and your home screen are shared normally.")
                            .setPositiveButton("Continue", new MainActivityClickListener(a2, 0))
                            .setNegativeButton("Cancel", new CancelledErrorClickListener())
                            .setOnCancelListener(new CancelledErrorCancelListener())
                            .show();
                } else a2.startScreenCapture();
                return;
            }
            case 3: {
                this.host.activity.openExternalUrl(this.argument);
                return;
            }
            case 4: {
                JsBridge h4 = this.host;
                MainActivity a3 = h4.activity;
                if (!a3.isTrustedPage()) return;
                String cb4 = this.argument;
                PermissionCallback done2 = new PermissionCallback(h4, cb4, 1);
                if (ForegroundStarter.checkSelfPermission(a3, "android.permission.READ_CONTACTS") == 0) { done2.accept(Boolean.TRUE); return; }
                a3.permissionCallback = done2;
                a3.singlePermissionLauncher.launch("android.permission.READ_CONTACTS");
                return;
            }
            case 5: {
                MainActivity a4 = this.host.activity;
                if (!a4.isTrustedPage()) return; // only the real app may read the clipboard

                String cb5 = this.argument;
                String json = "{\"error\":\"failed\"}";
                try {
                    String text = "";
                    ClipboardManager cm = (ClipboardManager) a4.getSystemService("clipboard");
                    if (cm != null && cm.hasPrimaryClip()) {
                        ClipData cd = cm.getPrimaryClip();
                        if (cd != null && cd.getItemCount() > 0) {
                            CharSequence t = cd.getItemAt(0).coerceToText(a4);
                            text = t != null ? t.toString() : "";
                        }
                    }
                    json = new JSONObject().put("text", text).toString();
                } catch (Throwable ignored) {
                }
                a4.runScript("try{window[" + JSONObject.quote(cb5) + "](" + JSONObject.quote(json) + ")}catch(e){}");
                return;
            }
            case 6: {
                JsBridge h5 = this.host;
                h5.getClass();
                String cb6 = this.argument;
                PermissionCallback done3 = new PermissionCallback(h5, cb6, 2);
                MainActivity a5 = h5.activity;
                a5.getClass();
                if (ForegroundStarter.checkSelfPermission(a5, "android.permission.ACCESS_FINE_LOCATION") == 0 || ForegroundStarter.checkSelfPermission(a5, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    done3.accept(Boolean.TRUE);
                } else {
                    a5.pendingGrantCallback = done3;
                    a5.webPermissionLauncher.launch(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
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
