/*
 * Static helpers grouped in one class, most of them serving notification tones. Settings for a
 * message, group or call alert are merged from an incoming map and the "secx_tones" preferences,
 * tone files are fetched over HTTP into a hashed cache or copied from bundled assets, and
 * startPlaying vibrates and sounds the chosen file after checking do-not-disturb and ringer state.
 * syncTones fills the same preferences that loadToneSettings reads, and both rely on downloadTone,
 * getToneFile and resolveToneFile for the files. The static player field is shared across calls
 * and guarded by the class lock, so starting a new tone first releases the previous one. The
 * remaining helpers stand alone: Parcel writers that frame each field with a header and a
 * back-filled length, an SVG path-data parser and comparators, biometric crypto-object builders,
 * tracing, cursor column lookup, and edge-effect, WebView-factory and notification-delegation
 * shims.
 */
package app.bridge;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.biometrics.BiometricPrompt;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Trace;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.security.identity.IdentityCredential;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Log;
import android.webkit.WebView;
import android.widget.EdgeEffect;

import arrays.ArrayStrings;
import biometric.CryptoHolder;
import com.galrirel.app.App;
import edge.EdgeEffectApi21;
import edge.EdgeEffectApi31;
import lists.EmptyLists;
import messaging.ProxyNotificationSetup;
import pathdata.PathSegment;
import platform.PlatformSupport;
import prefs.CallReminder;
import taskresults.TaskResults;
import tasks.CompletionSource;
import util.StringUtils;
import webkit.WebViewLoaderApi28;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members, and the abstract modifier keeps it from being instantiated directly.
 */
public abstract class ToneUtils {
    /**
     * Value of Trace.TRACE_TAG_APP read by reflection in isTracingImpl. It is meaningful only once
     * isTagEnabledMethod has been set, because both are filled in together.
     */
    public static long traceTagApp;
    /**
     * Cached reflective handle to Trace.isTagEnabled. While it is null, isTracingImpl tries
     * Trace.isEnabled first. Once set, later calls go straight to reflection.
     */
    public static Method isTagEnabledMethod;
    /**
     * The tone currently sounding. It is read and replaced only under the ToneUtils.class lock in
     * startPlaying, which releases it before starting another, so this path keeps at most one tone
     * alive.
     */
    public static MediaPlayer player;
    /**
     * Last Vibrator service fetched by vibrate. It is reassigned on every call rather than reused.
     */
    public static Vibrator vibrator;

    /**
     * Checks the holder's fields in a fixed order (cipher, signature, mac, identity credential)
     * and wraps the first non-null one. A holder with several fields set is therefore represented
     * by its cipher. A null holder, or one with nothing set, yields null.
     */
    public static BiometricPrompt.CryptoObject toCryptoObject(CryptoHolder cryptoHolder) {
        if (cryptoHolder == null) {
            return null;
        }
        Cipher cipher = cryptoHolder.cipher;
        if (cipher != null) {
            return androidx.biometric.Api28Impl.create(cipher);
        }
        Signature signature = cryptoHolder.signature;
        if (signature != null) {
            return androidx.biometric.Api28Impl.create(signature);
        }
        Mac mac = cryptoHolder.mac;
        if (mac != null) {
            return androidx.biometric.Api28Impl.create(mac);
        }
        // Below API 30 the identity credential is never consulted, so a holder carrying only that
        // field yields null there.
        if (Build.VERSION.SDK_INT < 30) {
            return null;
        }
        IdentityCredential identityCredential = cryptoHolder.identityCredential;
        if (identityCredential != null) {
            return androidx.biometric.Api30Impl.create(identityCredential);
        }
        return null;
    }

    /**
     * A null bundle writes nothing, not even a header, so the field is simply absent from the
     * parcel rather than marked as null.
     */
    public static void writeBundle(Parcel parcel, int fieldId, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // The header must come first: its returned position is what finishObjectHeader needs to
        // back-fill the payload length after the bundle is written.
        int beginObjectHeader = beginObjectHeader(parcel, fieldId);
        parcel.writeBundle(bundle);
        finishObjectHeader(parcel, beginObjectHeader);
    }

    /**
     * Same framing as writeBundle, with flags passed through to the object's own writeToParcel. A
     * null object leaves the field out entirely.
     */
    public static void writeParcelable(Parcel parcel, int fieldId, Parcelable parcelable, int flags) {
        if (parcelable == null) {
            return;
        }
        int beginObjectHeader = beginObjectHeader(parcel, fieldId);
        parcelable.writeToParcel(parcel, flags);
        finishObjectHeader(parcel, beginObjectHeader);
    }

    /**
     * Same framing as writeBundle. The length slot ends up holding however many bytes
     * Parcel.writeString used for this value.
     */
    public static void writeString(Parcel parcel, int fieldId, String value) {
        if (value == null) {
            return;
        }
        int beginObjectHeader = beginObjectHeader(parcel, fieldId);
        parcel.writeString(value);
        finishObjectHeader(parcel, beginObjectHeader);
    }

    /**
     * Layout inside the field is the element count, then one entry per element: an int 0 for a
     * null element, or an int byte size followed by that element's payload. For example, an
     * element that writes 12 bytes starting at position p leaves 12 at p and the payload at p+4 to
     * p+16.
     */
    public static void writeParcelableArray(Parcel parcel, int fieldId, Parcelable[] values, int flags) {
        if (values == null) {
            return;
        }
        int beginObjectHeader = beginObjectHeader(parcel, fieldId);
        int length = values.length;
        parcel.writeInt(length);
        for (int index = 0; index < length; index++) {
            Parcelable parcelable = values[index];
            if (parcelable != null) {
                int dataPosition = parcel.dataPosition();
                // Placeholder for the element size. It is overwritten once the payload has been
                // written and its end position is known.
                parcel.writeInt(1);
                int dataPosition2 = parcel.dataPosition();
                parcelable.writeToParcel(parcel, flags);
                int dataPosition3 = parcel.dataPosition();
                // Jumps back to the placeholder, stores the payload size, then returns to the
                // payload end so the next element is appended after it, not over it.
                parcel.setDataPosition(dataPosition);
                parcel.writeInt(dataPosition3 - dataPosition2);
                parcel.setDataPosition(dataPosition3);
            } else {
                parcel.writeInt(0);
            }
        }
        finishObjectHeader(parcel, beginObjectHeader);
    }

    /**
     * Same per-element layout as writeParcelableArray, but flags are always 0. Each element is
     * cast to Parcelable, so a non-Parcelable entry throws ClassCastException partway through the
     * field.
     */
    public static void writeParcelableList(Parcel parcel, int fieldId, List list) {
        if (list == null) {
            return;
        }
        int beginObjectHeader = beginObjectHeader(parcel, fieldId);
        int size = list.size();
        parcel.writeInt(size);
        for (int index = 0; index < size; index++) {
            Parcelable parcelable = (Parcelable) list.get(index);
            if (parcelable != null) {
                int dataPosition = parcel.dataPosition();
                parcel.writeInt(1);
                int dataPosition2 = parcel.dataPosition();
                parcelable.writeToParcel(parcel, 0);
                int dataPosition3 = parcel.dataPosition();
                parcel.setDataPosition(dataPosition);
                parcel.writeInt(dataPosition3 - dataPosition2);
                parcel.setDataPosition(dataPosition3);
            } else {
                parcel.writeInt(0);
            }
        }
        finishObjectHeader(parcel, beginObjectHeader);
    }

    // Writes a field header with a placeholder length; returns the position where the payload starts.
    public static int beginObjectHeader(Parcel parcel, int fieldId) {
        parcel.writeInt(0xFFFF0000 | fieldId);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    // Goes back and fills in the payload length written as placeholder by beginObjectHeader.
    public static void finishObjectHeader(Parcel parcel, int start) {
        int dataPosition = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(dataPosition - start);
        parcel.setDataPosition(dataPosition);
    }

    /**
     * Packs the size into the upper 16 bits and the field id into the lower 16 bits of one int,
     * with no separate length word. For example, fieldId 2 with size 4 gives 0x00040002. A size of
     * 0xFFFF would produce the same upper half as beginObjectHeader's marker.
     */
    public static void writeSmallHeader(Parcel parcel, int fieldId, int size) {
        parcel.writeInt(fieldId | (size << 16));
    }

    /**
     * Null or empty input gives "". Anything starting with "http" (which also covers https) is
     * returned unchanged. Anything else is appended to NetUtil.baseUrl with exactly one joining
     * slash, so both "tones/a.mp3" and "/tones/a.mp3" become baseUrl + "/tones/a.mp3".
     */
    public static String toAbsoluteUrl(String url) {
        if (url != null) {
            if (url.length() != 0) {
                if (!url.startsWith("http")) {
                    url = NetUtil.baseUrl + (url.startsWith("/") ? "" : "/") + url;
                }
                return url;
            }
        }
        return "";
    }

    /**
     * Throwable.addSuppressed rejects a throwable suppressing itself with
     * IllegalArgumentException. The identity check skips that case, so callers can pass the same
     * exception twice without a new failure.
     */
    public static void addSuppressedSafely(Throwable exception, Throwable suppressed) {
        if (exception == suppressed) {
            return;
        }
        PlatformSupport.implementation.addSuppressed(exception, suppressed);
    }

    /**
     * Returns 0 for no alert, 1 for vibration only and 2 for sound plus vibration, combining the
     * do-not-disturb filter with the ringer mode. For example, with priorityAllowed false and the
     * filter at PRIORITY (2), the threshold is ALL (1), so 2 <= 1 fails and the result is 0.
     */
    public static int getAlertLevel(Context context, boolean priorityAllowed) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
            // Priority mode still allows an alert only when priorityAllowed is true. A missing
            // manager counts as INTERRUPTION_FILTER_ALL.
            if ((notificationManager != null ? notificationManager.getCurrentInterruptionFilter()
                    : NotificationManager.INTERRUPTION_FILTER_ALL)
                    <= (priorityAllowed ? NotificationManager.INTERRUPTION_FILTER_PRIORITY
                    : NotificationManager.INTERRUPTION_FILTER_ALL)) {
                // Ringer mapping: SILENT gives 0, VIBRATE gives 1, and NORMAL or any other value
                // gives 2. A missing audio service counts as NORMAL.
                AudioManager audioManager = (AudioManager) context.getSystemService("audio");
                int ringerMode = audioManager != null ? audioManager.getRingerMode() : AudioManager.RINGER_MODE_NORMAL;
                if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                    return 0;
                }
                if (ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
                    return 2;
                }
                return 1;
            }
            // The filter is stricter than allowed, for example NONE or ALARMS, so the alert is
            // suppressed whatever the ringer says.
            return 0;
        } catch (Throwable unused) {
            // Any failure while querying the services falls back to the loudest level rather than
            // silencing the alert.
            return 2;
        }
    }

    // Copies a bundled tone out of the app assets into the files directory.
    public static File resolveToneFile(Context context, String url) {
        String path = url;
        if (path.startsWith(NetUtil.baseUrl)) {
            path = path.substring(NetUtil.baseUrl.length());
        }
        int index = path.indexOf('?');
        if (index >= 0) {
            path = path.substring(0, index);
        }
        if (!path.startsWith("/inc/assets/tones/") && !path.startsWith("/data/tones/")) {
            return null;
        }
        // Taking the text after the last slash means the name can never contain a slash. The
        // pattern then also rejects an empty name, spaces and percent-escapes.
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        if (!fileName.matches("[A-Za-z0-9_.-]+")) {
            return null;
        }
        File dir = new File(context.getFilesDir(), "tones");
        dir.mkdirs();
        // The "b_" prefix keeps bundled copies apart from downloaded cache files, whose names from
        // getToneFile are hex digits and never contain an underscore.
        File target = new File(dir, "b_" + fileName);
        // An existing non-empty copy is reused without reopening the assets, so a bundled tone is
        // copied at most once unless the file is removed.
        if (target.isFile() && target.length() > 0) {
            return target;
        }
        // Two asset locations are tried in order: the web path under "www", then a flat "tones"
        // folder. For example, "www/data/tones/r-wino.mp3" is tried before "tones/r-wino.mp3".
        String[] assetPaths = {"www".concat(path), "tones/".concat(fileName)};
        for (int i = 0; i < 2; i++) {
            try (InputStream inputStream = context.getAssets().open(assetPaths[i]);
                 FileOutputStream fileOutputStream = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                while (true) {
                    int read = inputStream.read(buffer);
                    // read returns -1 at end of stream. Stopping on 0 as well is harmless here
                    // because the buffer is never empty.
                    if (read <= 0) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                }
                return target;
            } catch (Throwable unused) {
                // Removes a partly written copy so the isFile and length check above cannot
                // mistake it for a finished file later. The loop then tries the next asset
                // location.
                target.delete();
            }
        }
        return null;
    }

    /**
     * Compares only command letters and argument counts position by position, never the argument
     * values. For example, "M0,0 L1,1" and "M5,5 L2,2" match, but "M0,0 L1,1" and "M0,0 H1" do
     * not. A null or differently sized array gives false, and two empty arrays give true.
     */
    public static boolean hasSameStructure(PathSegment[] first, PathSegment[] second) {
        boolean sameLength = false;
        if (first != null && second != null && first.length == second.length) {
            sameLength = true;
        }
        if (!sameLength) {
            return false;
        }
        int i = 0;
        while (i < first.length) {
            char firstType = first[i].type;
            char secondType = second[i].type;
            if (firstType != secondType || first[i].params.length != second[i].params.length) {
                return false;
            }
            i++;
        }
        return true;
    }

    public static void checkNotNull(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * Builds the tone to use for one alert kind ("message", "group" or "call", matching
     * syncTones). Map keys are tone, tone_url, tone_v, tone_chat and vib, and getMapValue turns a
     * missing key or a literal "null" into "". A non-chat tone in the map becomes the stored
     * default for the kind, while an empty tone falls back to that stored default.
     */
    public static ToneSettings loadToneSettings(Context context, Map map, String kind, boolean ignoreChatTone) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("secx_tones", Context.MODE_PRIVATE);
        String tone = getMapValue("tone", map);
        String url = toAbsoluteUrl(getMapValue("tone_url", map));
        String version = getMapValue("tone_v", map);
        boolean chatTone = "1".equals(getMapValue("tone_chat", map));
        ToneSettings settings = new ToneSettings();
        // Vibration is on unless the effective value is exactly "0". An absent "vib" in the map
        // uses the stored value, which itself defaults to "1".
        settings.vibrate = !"0".equals(getMapValue("vib", map).isEmpty() ? sharedPreferences.getString("vib", "1") : getMapValue("vib", map));
        // Only a non-empty value is persisted, so a map without "vib" never overwrites the user's
        // earlier choice.
        if (!getMapValue("vib", map).isEmpty()) {
            sharedPreferences.edit().putString("vib", getMapValue("vib", map)).apply();
        }
        // With ignoreChatTone set, a chat-specific tone is ignored and the per-kind tone stored in
        // preferences applies.
        if (ignoreChatTone && chatTone) {
            tone = "";
            url = "";
            version = url;
        }
        // A chat-specific tone is used for this alert only and is not saved, so it cannot replace
        // the kind's default for later alerts.
        if (!tone.isEmpty()) {
            if (!chatTone) {
                sharedPreferences.edit()
                        .putString(kind + "_tone", tone)
                        .putString(kind + "_url", url)
                        .putString(kind + "_v", version)
                        .apply();
            }
        }
        // Falls back to the stored tone, URL and version. If nothing was ever stored, all three
        // stay "" and the bundled fallbacks below decide the file.
        if (tone.isEmpty()) {
            tone = sharedPreferences.getString(kind + "_tone", "");
            url = sharedPreferences.getString(kind + "_url", "");
            version = sharedPreferences.getString(kind + "_v", "");
        }
        // "none" means the user chose silence: the result is returned with silent set and no file,
        // and vibration still follows the vib setting.
        if ("none".equals(tone)) {
            settings.silent = true;
            return settings;
        }
        // Calls get a shorter 2500 ms timeout than other kinds (4000 ms). Size 0 means
        // downloadTone's size-match shortcut never applies here, so a cached file is reused only
        // when the version is empty or matches the stored one.
        File file = url.isEmpty() ? null : downloadTone(context, url, version, 0, ("call".equals(kind) ? 2500 : 4000));
        // Bundled fallbacks: ring_classic for calls, r-wino otherwise. Other kinds also try chime
        // as a last resort, so a call alert can end up with a null file when its single fallback
        // is missing.
        if (file == null) {
            file = ToneUtils.resolveToneFile(context, "call".equals(kind) ? "/inc/assets/tones/ring_classic.mp3" : "/data/tones/r-wino.mp3");
        }
        if (file == null && !"call".equals(kind)) {
            file = ToneUtils.resolveToneFile(context, "/inc/assets/tones/chime.mp3");
        }
        settings.file = file;
        return settings;
    }

    /**
     * Fetches the server's tone list and the user's choices, then updates the stored tone, URL and
     * version for each of message, group and call. A kind is updated only when its tone is "none"
     * or its file downloads successfully, so a failed download leaves the previous setting in
     * place. All errors are logged and never thrown.
     */
    public static void syncTones(Context context) {
        try {
            String[] httpRequest = NetUtil.sendRequest(context, "GET", "/inc/tones_api.php?action=list", null);
            // A non-200 status or a missing success flag changes nothing, and "synced_at" is then
            // not written either.
            if ("200".equals(httpRequest[0])) {
                JSONObject body = new JSONObject(httpRequest[1]);
                if (body.optBoolean("success")) {
                    JSONObject prefs = body.optJSONObject("prefs");
                    JSONObject tones = body.optJSONObject("tones");
                    JSONObject defaults = body.optJSONObject("defaults");
                    if (prefs == null || tones == null) {
                        return;
                    }
                    // Each pair links a local kind prefix to its key in the server's prefs object.
                    String[][] kinds = {new String[]{"message", "notif.msg_tone"}, new String[]{"group", "notif.group_tone"}, new String[]{"call", "notif.call_tone"}};
                    SharedPreferences.Editor editor = context.getSharedPreferences("secx_tones", Context.MODE_PRIVATE).edit();
                    for (int i = 0; i < 3; i++) {
                        String kind = kinds[i][0];
                        // The server's per-kind default applies only when the prefs object lacks
                        // the key. Without a defaults object, the choice becomes "" and matches no
                        // slug below.
                        String choice = prefs.optString(kinds[i][1], defaults != null ? defaults.optString(kind) : "");
                        if ("none".equals(choice)) {
                            editor.putString(kind + "_tone", "none")
                                    .putString(kind + "_url", "")
                                    .putString(kind + "_v", "");
                        } else {
                            String url = "";
                            long bytes = 0;
                            // Only the call kind can use an uploaded custom tone, and only when
                            // its choice is "custom" and the response includes a custom object.
                            if (("call".equals(kind) && "custom".equals(choice)) && body.optJSONObject("custom") != null) {
                                JSONObject custom = body.optJSONObject("custom");
                                url = custom.optString("url");
                                bytes = custom.optLong("bytes");
                            }
                            // A linear search in the kind's list picks the first entry whose slug
                            // equals the choice. No match leaves url empty, and the kind is
                            // skipped.
                            JSONArray list = tones.optJSONArray(kind);
                            if (url.isEmpty() && list != null) {
                                int index = 0;
                                while (true) {
                                    if (index >= list.length()) {
                                        break;
                                    }
                                    JSONObject tone = list.optJSONObject(index);
                                    if (tone != null && choice.equals(tone.optString("slug"))) {
                                        url = tone.optString("url");
                                        bytes = tone.optLong("bytes");
                                        break;
                                    }
                                    index++;
                                }
                            }
                            if (!url.isEmpty()) {
                                String absoluteUrl = ToneUtils.toAbsoluteUrl(url);
                                // The version is "b" plus the byte count, for example "b48213".
                                // This lets downloadTone accept an already cached file whose
                                // length is exactly 48213 without comparing stored versions. The
                                // 15 s timeout is longer than the one used when an alert is
                                // playing.
                                if (downloadTone(context, absoluteUrl, "b" + bytes, bytes, 15000) != null) {
                                    editor.putString(kind + "_tone", choice)
                                            .putString(kind + "_url", absoluteUrl)
                                            .putString(kind + "_v", context.getSharedPreferences("secx_tones", Context.MODE_PRIVATE)
                                                    .getString("v_" + getToneFile(context, absoluteUrl).getName(), ""));
                                }
                            }
                        }
                    }
                    // All kinds are committed in one apply at the end, together with the sync
                    // time, even when some kinds were skipped.
                    editor.putLong("synced_at", System.currentTimeMillis()).apply();
                }
            }
        } catch (Throwable error) {
            Log.w("ExampleTones", "sync", error);
        }
    }

    // Prefers Trace.isEnabled(); falls back to calling Trace.isTagEnabled(TRACE_TAG_APP) by reflection.
    public static boolean isTracingImpl() {
        try {
            if (isTagEnabledMethod == null) {
                return Trace.isEnabled();
            }
        } catch (NoSuchMethodError | NoClassDefFoundError unused) {
        }
        boolean enabled = false;
        try {
            if (isTagEnabledMethod == null) {
                traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
            }
            // Unboxing the Boolean result. The field and method are looked up only once and reused
            // on every later call.
            enabled = (Boolean) isTagEnabledMethod.invoke(null, traceTagApp);
        } catch (Exception e) {
            // An exception raised inside isTagEnabled itself is rethrown unchecked, unwrapped when
            // it is already a RuntimeException. Failures to find or access the member are only
            // logged, and the result is then false.
            if (e instanceof InvocationTargetException) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new RuntimeException(cause);
            }
            Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
        }
        return enabled;
    }

    /**
     * Collections.singletonList gives an immutable one-element list and accepts null as that
     * element.
     */
    public static List singletonListOf(Object obj) {
        List singletonList = Collections.singletonList(obj);
        return singletonList;
    }

    /**
     * Empty varargs return the shared EmptyLists.EMPTY instead of a new list. Otherwise
     * Arrays.asList gives a fixed-size view backed by the array, so later writes to the array show
     * through the list.
     */
    public static List listOfArray(Object... objArr) {
        if (!(objArr.length > 0)) {
            return EmptyLists.EMPTY;
        }
        List asList = Arrays.asList(objArr);
        return asList;
    }

    /**
     * Uses getAlertLevel with priority not allowed, so any do-not-disturb filter stricter than ALL
     * blocks the alert. Level 1 only vibrates. Level 2 also plays the file unless the settings are
     * silent or carry no file. Vibration follows settings.vibrate at both levels.
     */
    public static void startPlaying(Context context, ToneSettings settings) {
        int alertLevel = getAlertLevel(context, false);
        if (alertLevel != 0) {
            if (settings.vibrate) {
                // Pattern: no delay, buzz 220 ms, pause 120 ms, buzz 220 ms, played once.
                vibrate(context, new long[]{0, 220, 120, 220}, -1);
            }
            if (alertLevel >= 2 && !settings.silent && settings.file != null) {
                try {
                    // The class lock keeps concurrent alerts from each creating a player and
                    // losing track of one, since read, release and replace of the field happen as
                    // one step.
                    synchronized (ToneUtils.class) {
                        MediaPlayer oldPlayer = player;
                        // The previous tone is stopped before the new one starts, and is released
                        // even if the new player then fails to start.
                        if (oldPlayer != null) {
                            try {
                                oldPlayer.release();
                            } catch (Throwable unused) {
                            }
                            player = null;
                        }
                        MediaPlayer newPlayer = new MediaPlayer();
                        try {
                            // Marks the sound as an instant-messaging notification sonification,
                            // so the system treats it as notification audio rather than media.
                            newPlayer.setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                            newPlayer.setDataSource(settings.file.getPath());
                            newPlayer.setOnCompletionListener(new PlayerReleaseListener());
                            // prepare is synchronous, so the calling thread blocks while the local
                            // file is opened and decoded.
                            newPlayer.prepare();
                            newPlayer.start();
                        } catch (Throwable th) {
                            // Releases the half-set-up player before rethrowing, so a failed start
                            // leaves no native player behind. The outer catch then logs the
                            // failure.
                            newPlayer.release();
                            throw th;
                        }
                        // Stored only after start succeeds. If preparing fails, the new player is
                        // released, the old one is already released and the field stays null.
                        player = newPlayer;
                    }
                } catch (Throwable th) {
                    Log.w("ExampleTones", "play", th);
                }
            }
        }
    }

    /**
     * Behaves like Arrays.copyOf: it truncates or pads with zeros to newLength. For example, a
     * 10-slot array with newLength 3 gives its first 3 values. A negative newLength throws
     * IllegalArgumentException, and a null array throws NullPointerException.
     */
    public static float[] copyOfFloats(float[] original, int newLength) {
        if (newLength < 0) {
            throw new IllegalArgumentException();
        }
        int length = original.length;
        if (length < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int min = Math.min(newLength, length);
        float[] copy = new float[newLength];
        System.arraycopy(original, 0, copy, 0, min);
        return copy;
    }

    /**
     * Each call generates an AES key in the Android keystore under the alias "androidxBiometric",
     * with purpose 3 (encrypt plus decrypt), CBC mode and PKCS7 padding. It then returns a cipher
     * initialised for encryption with that key. Only the listed checked exceptions are caught and
     * turned into a logged null result, while any unchecked exception propagates to the caller.
     */
    public static CryptoHolder createFakeCryptoObject() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore must be loaded, with a null parameter, before keys can be read
            // from it.
            keyStore.load(null);
            KeyGenParameterSpec.Builder builder = androidx.biometric.Api23Impl.getKeyGenParameterSpecBuilder("androidxBiometric", 3);
            androidx.biometric.Api23Impl.setBlockModeCBC(builder);
            androidx.biometric.Api23Impl.setEncryptionPaddingPKCS7(builder);
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            androidx.biometric.Api23Impl.initKeyGenerator(keyGenerator, androidx.biometric.Api23Impl.buildKeyGenParameterSpec(builder));
            keyGenerator.generateKey();
            SecretKey secretKey = (SecretKey) keyStore.getKey("androidxBiometric", null);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // Mode 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, secretKey);
            return new CryptoHolder(cipher);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | CertificateException | KeyStoreException | InvalidKeyException | InvalidAlgorithmParameterException | UnrecoverableKeyException | IOException | NoSuchProviderException e) {
            Log.w("CryptoObjectUtils", "Failed to create fake crypto object.", e);
            return null;
        }
    }

    // Splits SVG path data into command letters with their numeric arguments.
    public static PathSegment[] parsePath(String path) {
        ArrayList<PathSegment> list = new ArrayList<>();
        int start = 0;
        int end;
        for (end = 1; end < path.length(); end++) {
            for (; end < path.length(); end++) {
                char c = path.charAt(end);
                // The products are at most zero only when c lies between 'A' and 'Z' or between
                // 'a' and 'z', inclusive, so this stops on the next command letter.
                if (((c - 'Z') * (c - 'A') <= 0 || (c - 'z') * (c - 'a') <= 0) && c != 'e' && c != 'E') {
                    break;
                }
            }
            String segment = path.substring(start, end).trim();
            if (!segment.isEmpty()) {
                float[] values;
                if (segment.charAt(0) != 'z' && segment.charAt(0) != 'Z') {
                    try {
                        // Sized to the segment length as an upper bound, because every number
                        // takes at least one character. It is trimmed to the real count below.
                        float[] results = new float[segment.length()];
                        int length = segment.length();
                        int count = 0;
                        int pos = 1;
                        while (pos < length) {
                            boolean afterExponent = false;
                            boolean seenDot = false;
                            boolean endOfNumber = false;
                            boolean nextStartsHere = false;
                            int cursor;
                            for (cursor = pos; cursor < segment.length(); cursor++) {
                                char c = segment.charAt(cursor);
                                if (c != ' ') {
                                    if (c != 'E' && c != 'e') {
                                        switch (c) {
                                            case ',':
                                                afterExponent = false;
                                                endOfNumber = true;
                                                break;
                                            case '-':
                                                // A minus sign directly after a number starts the
                                                // next one, so "10-5" yields 10 and -5. A minus at
                                                // the number's start or after e/E stays part of the
                                                // number.
                                                if (cursor != pos && !afterExponent) {
                                                    afterExponent = false;
                                                    endOfNumber = true;
                                                    nextStartsHere = true;
                                                    break;
                                                }
                                                afterExponent = false;
                                                break;
                                            case '.':
                                                if (!seenDot) {
                                                    afterExponent = false;
                                                    seenDot = true;
                                                    break;
                                                }
                                                afterExponent = false;
                                                // A second dot begins a new number without a
                                                // separator, so ".5.5" yields 0.5 and 0.5.
                                                endOfNumber = true;
                                                nextStartsHere = true;
                                                break;
                                            default:
                                                afterExponent = false;
                                                break;
                                        }
                                    } else {
                                        afterExponent = true;
                                    }
                                } else {
                                    afterExponent = false;
                                    endOfNumber = true;
                                }
                                if (endOfNumber) {
                                    break;
                                }
                            }
                            if (pos < cursor) {
                                results[count] = Float.parseFloat(segment.substring(pos, cursor));
                                count++;
                            }
                            // When the separator is itself the start of the next number ('-' or
                            // '.'), parsing resumes on it. Otherwise the separator character is
                            // skipped.
                            if (nextStartsHere) {
                                pos = cursor;
                            } else {
                                pos = cursor + 1;
                            }
                        }
                        values = copyOfFloats(results, count);
                    } catch (NumberFormatException e) {
                        throw new RuntimeException(StringUtils.concat("error in parsing \"", segment, "\""), e);
                    }
                } else {
                    // z and Z close the path and take no arguments, so any characters after them
                    // in the segment are ignored.
                    values = new float[0];
                }
                char type = segment.charAt(0);
                list.add(new PathSegment(type, values));
            }
            start = end;
        }
        // Handles a command letter in the last position, such as the trailing z in "M0,0z". The
        // loop exits before turning it into a segment. A path ending in digits leaves start equal
        // to the length, so nothing extra is added. An empty path returns an empty array, and "z"
        // alone returns one segment.
        if (end - start == 1 && start < path.length()) {
            char type = path.charAt(start);
            float[] values = new float[0];
            list.add(new PathSegment(type, values));
        }
        return list.toArray(new PathSegment[0]);
    }

    /**
     * Builds a new array with one PathSegment per element, each made by the PathSegment copy
     * constructor. A null array or null element throws NullPointerException.
     */
    public static PathSegment[] deepCopyPath(PathSegment[] segments) {
        PathSegment[] copy = new PathSegment[segments.length];
        for (int i = 0; i < segments.length; i++) {
            copy[i] = new PathSegment(segments[i]);
        }
        return copy;
    }

    // Downloads a tone into the local cache unless a matching version is already there.
    public static File downloadTone(Context context, String address, String version, long size, int timeoutMs) {
        final String url = toAbsoluteUrl(address);
        if (url.isEmpty() || !(url.startsWith(NetUtil.url("/inc/assets/tones/")) || url.startsWith(NetUtil.url("/data/tones/")))) {
            return null;
        }
        final File toneFile = getToneFile(context, url);
        SharedPreferences prefs = context.getSharedPreferences("secx_tones", Context.MODE_PRIVATE);
        StringBuilder sb = new StringBuilder();
        sb.append("v_");
        sb.append(toneFile.getName());
        String key = sb.toString();
        String storedValue = "";
        String storedVersion = prefs.getString(key, storedValue);
        if (toneFile.isFile() && toneFile.length() > 0) {
            // Worked example: version "b48213", size 48213 and a cached file of exactly 48213
            // bytes return the cached file even when the stored version differs, so no request is
            // made.
            if (version == null || version.isEmpty() || version.equals(storedVersion) || (size > 0 && toneFile.length() == size && version.startsWith("b"))) {
                return toneFile;
            }
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            // Sets both timeouts to the same value and disables HTTP caches, so each fetch goes to
            // the server.
            connection.setRequestProperty("User-Agent", "ExampleChatApp/" + App.getAppVersion(context) + " (tones)");
            try {
                if (connection.getResponseCode() != 200) {
                    // A non-200 reply keeps any existing cached file even if its version is stale,
                    // otherwise the bundled copy, and records no version.
                    return toneFile.isFile() ? toneFile : resolveToneFile(context, url);
                }
                // Writes into a ".part" file first, so an interrupted transfer never replaces the
                // cached tone that the isFile and length checks rely on.
                File partFile = new File(toneFile.getPath() + ".part");
                try (InputStream inputStream = connection.getInputStream();
                     FileOutputStream fileOutputStream = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[16384];
                    long total = 0;
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read <= 0) {
                            break;
                        }
                        total += read;
                        // 3145728 is 3 × 1024 × 1024 bytes. Passing it aborts the transfer with an
                        // IOException that is caught and logged below.
                        if (total > 3145728L) {
                            throw new IOException("too big");
                        }
                        fileOutputStream.write(buffer, 0, read);
                    }
                }
                // An empty body or a failed rename discards the download and records no version,
                // so the next call tries again.
                if (partFile.length() <= 0 || !partFile.renameTo(toneFile)) {
                    partFile.delete();
                } else {
                    SharedPreferences.Editor edit = context.getSharedPreferences("secx_tones", Context.MODE_PRIVATE).edit();
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("v_");
                    sb2.append(toneFile.getName());
                    String versionKey = sb2.toString();
                    // A null version is stored as "", which the next call treats the same as "no
                    // version given".
                    if (version != null) {
                        storedValue = version;
                    }
                    edit.putString(versionKey, storedValue).apply();
                }
            } finally {
                connection.disconnect();
            }
        } catch (Throwable error) {
            Log.w("ExampleTones", "download " + url + ": " + error);
        }
        // Returns the cached file when it exists and is non-empty, whatever happened above.
        // Otherwise it tries the bundled copy, which may itself be null.
        return (!toneFile.isFile() || toneFile.length() <= 0) ? ToneUtils.resolveToneFile(context, url) : toneFile;
    }

    /**
     * A missing map, a missing key or the literal string "null" all give "". Values are cast to
     * String, so any other value type throws ClassCastException.
     */
    public static String getMapValue(String key, Map map) {
        if (map != null) {
            String value = (String) map.get(key);
            return (value == null || value.equals("null")) ? "" : value;
        }
        return "";
    }

    /**
     * Finds the class loader of the active WebView provider, using a helper from API 28 and the
     * hidden WebView.getFactory by reflection before that. It then loads the support glue class
     * from that loader without initialising it and calls its static createWebViewProviderFactory.
     * Reflection failures before API 28 are wrapped in RuntimeException, and failures in the final
     * step surface as the declared checked exceptions.
     */
    public static InvocationHandler loadWebViewFactory() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ClassLoader classLoader;
        if (Build.VERSION.SDK_INT >= 28) {
            classLoader = WebViewLoaderApi28.getWebViewClassLoader();
        } else {
            Object factory;
            try {
                Method getFactory = WebView.class.getDeclaredMethod("getFactory", new Class[0]);
                getFactory.setAccessible(true);
                factory = getFactory.invoke(null, new Object[0]);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            classLoader = factory.getClass().getClassLoader();
        }
        return (InvocationHandler) Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, classLoader).getDeclaredMethod("createWebViewProviderFactory", new Class[0]).invoke(null, new Object[0]);
    }

    // Cache file named after the first 10 bytes of the URL's SHA-1.
    public static File getToneFile(Context context, String url) {
        String extension = url.toLowerCase(Locale.ROOT).endsWith(".ogg") ? ".ogg" : ".mp3";
        File dir = new File(context.getFilesDir(), "tones");
        dir.mkdirs();
        StringBuilder sb = new StringBuilder();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                hex.append(String.format("%02x", Integer.valueOf(digest[i] & 255)));
            }
            url = hex.toString();
        } catch (Throwable unused) {
            url = String.valueOf(url.hashCode());
        }
        sb.append(url);
        sb.append(extension);
        return new File(dir, sb.toString());
    }

    /**
     * Tries the exact name, then the name in backticks. On API 25 and below it also scans for
     * qualified names, so "id" matches "t.id" or "`t.id`". The length check requires at least one
     * character plus the dot before the name. When nothing matches, it throws
     * IllegalArgumentException listing the available columns, or "unknown" if they cannot be read.
     */
    public static final int getColumnIndexOrThrow(Cursor cursor, String name) {
        String available;
        int columnIndex = cursor.getColumnIndex(name);
        if (columnIndex < 0) {
            columnIndex = cursor.getColumnIndex("`" + name + '`');
            if (columnIndex < 0) {
                columnIndex = -1;
                if (Build.VERSION.SDK_INT <= 25 && name.length() != 0) {
                    String[] columnNames = cursor.getColumnNames();
                    String suffix = "." + name;
                    String quotedSuffix = "." + name + '`';
                    int index = 0;
                    for (String column : columnNames) {
                        if (column.length() >= name.length() + 2) {
                            if (column.endsWith(suffix)) {
                                columnIndex = index;
                                break;
                            }
                            if (column.charAt(0) == '`' && column.endsWith(quotedSuffix)) {
                                columnIndex = index;
                                break;
                            }
                        }
                        index++;
                    }
                }
            }
        }
        if (columnIndex >= 0) {
            return columnIndex;
        }
        try {
            String[] allNames = cursor.getColumnNames();
            available = ArrayStrings.joinToString(allNames);
        } catch (Exception e) {
            Log.d("RoomCursorUtil", "Cannot collect column names for debug purposes", e);
            available = "unknown";
        }
        throw new IllegalArgumentException("column '" + name + "' does not exist. Available columns: " + available);
    }

    /**
     * EdgeEffect reports a stretch distance only from API 31. Earlier versions always get 0.
     */
    public static float getEdgeDistance(EdgeEffect edgeEffect) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectApi31.getDistance(edgeEffect);
        }
        return 0.0f;
    }

    /**
     * From API 31 the call returns how much of the pull the effect consumed. Earlier versions
     * apply the pull with onPull and report the whole first argument as consumed.
     */
    public static float onPullDistance(EdgeEffect edgeEffect, float f, float f2) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectApi31.onPullDistance(edgeEffect, f, f2);
        }
        EdgeEffectApi21.onPull(edgeEffect, f, f2);
        return f;
    }

    /**
     * Gives -1 for an empty list, and a null list throws NullPointerException.
     */
    public static int lastIndex(List list) {
        return list.size() - 1;
    }

    /**
     * Runs only while the "proxy_notification_initialized" preference is false. The delegation
     * flag comes from application meta-data and stays true when the key or the meta-data is
     * absent, or when the package lookup throws NameNotFoundException. From API 29 the setup runs
     * synchronously on this thread with a fresh CompletionSource. Below API 29 the call only
     * creates a completed task, and its result is discarded.
     */
    public static void initProxyNotification(Context context) {
        String key = "proxy_notification_initialized";
        if (!CallReminder.getPreferences(context).getBoolean(key, false)) {
            boolean enabled = true;
            try {
                Context applicationContext = context.getApplicationContext();
                PackageManager packageManager = applicationContext.getPackageManager();
                if (packageManager != null) {
                    // Delegation stays enabled unless the manifest meta-data sets it otherwise.
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(applicationContext.getPackageName(),
                            PackageManager.GET_META_DATA);
                    if (applicationInfo != null) {
                        Bundle bundle = applicationInfo.metaData;
                        if (bundle != null) {
                            String metaKey = "firebase_messaging_notification_delegation_enabled";
                            if (bundle.containsKey(metaKey)) {
                                enabled = applicationInfo.metaData.getBoolean(metaKey);
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException unused) {
            }
            if (Build.VERSION.SDK_INT >= 29) {
                CompletionSource completionSource = new CompletionSource();
                new ProxyNotificationSetup(context, enabled, completionSource).run();
                return;
            }
            TaskResults.completed(null);
        }
    }

    /**
     * The pattern alternates off and on durations in milliseconds, starting with an initial delay,
     * as in startPlaying's {0, 220, 120, 220}. repeat must be -1 or a valid index into the
     * pattern.
     */
    public static void vibrate(Context context, long[] pattern, int repeat) {
        try {
            vibrator = (Vibrator) context.getSystemService("vibrator");
            if (vibrator != null) {
                Vibrator vibrator2 = vibrator;
                // From API 26 the waveform goes through VibrationEffect. The index repeat is where
                // repetition starts, and -1 means no repeat. Any failure is silently ignored.
                if (Build.VERSION.SDK_INT >= 26) {
                    vibrator2.vibrate(VibrationEffect.createWaveform(pattern, repeat));
                } else {
                    vibrator2.vibrate(pattern, repeat);
                }
            }
        } catch (Throwable unused) {
        }
    }
}
