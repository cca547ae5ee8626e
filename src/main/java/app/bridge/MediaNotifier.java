/*
 * Keeps one media session and one media-style notification in step with the audio the web layer
 * reports. The static fields are the shared state: updateTrack, onPlaybackChanged and reset change
 * them, and showNotification and updateSession read them. updateTrack stores the track and shows
 * the notification. onPlaybackChanged does nothing until that first show, and it rebuilds the
 * notification only when the play state flips or a duration first becomes known. reset clears
 * everything and advances the generation counter that each artwork load is tagged with. The class
 * also parses and stores backup/restore job status, and holds small coroutine helpers for
 * interception, continuation reuse, failure results and exception delivery.
 */
package app.bridge;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.galrirel.app.ActionReceiver;
import com.galrirel.app.App;
import com.galrirel.app.MainActivity;
import com.galrirel.app.R;
import com.galrirel.app.RestoreService;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import org.json.JSONObject;

import builders.BuilderMap;
import builders.BuilderSet;
import continuations.ContinuationImpl;
import continuations.InvokeBlock;
import coroutine.Continuation;
import coroutine.ContinuationInterceptor;
import coroutine.CoroutineContext;
import coroutine.InterceptorKey;
import dispatch.CoroutineExceptionInfo;
import dispatch.DispatchSymbols;
import dispatch.DispatchedContinuation;
import dispatch.HandlerRegistry;
import functions.BlockFunction;
import handlers.HandlerImpl;
import jobs.ActiveState;
import jobs.CancellableContinuation;
import jobs.CompletedState;
import jobs.Dispatcher;
import jobs.ExceptionHandler;
import loaders.ArtworkLoader;
import reflect.KClassRef;
import reflection.ClassReference;
import results.FailureResult;
import symbols.MarkerSymbol;

/**
 * Media session and media-style notification for audio playback, plus small
 * shared helpers for backup/restore job status and coroutine plumbing.
 */
public abstract class MediaNotifier {

    /**
     * Created on first use by showNotification or updateSession, then reused; reset deactivates it
     * but never releases it.
     */
    public static MediaSession session;
    /**
     * Track fields as last given to updateTrack; they are never null and are empty when unknown or
     * after reset, and an empty title makes the display fall back to the source-type label.
     */
    public static String title = "", artist = "", artUrl = "", sourceType = "";
    /**
     * Cleared whenever the art URL changes; no load for it is started here while a notification
     * reader is enabled.
     */
    public static Bitmap artwork;
    public static boolean playing = false;
    /**
     * Becomes true only after notify returns without throwing, and false again on reset;
     * onPlaybackChanged does nothing while it is false.
     */
    public static boolean notificationShown = false;

    /**
     * -1 means unknown; both go back to -1 whenever the track changes and on reset.
     */
    public static long position = -1, duration = -1;
    /**
     * Incremented for each new artwork load and on every reset; each ArtworkLoader receives the
     * value current when it started.
     */
    public static int generation = 0;

    public static void showNotification(Context ctx) {
        Context app = ctx.getApplicationContext();

        // Lazy session creation.
        if (session == null) {
            session = new MediaSession(app, "GalriRel media");
            session.setCallback(new MediaControlCallback());
        }

        // When a reader is enabled, the title becomes the fixed app name and the artist and
        // artwork are left out.
        boolean reader = NotificationReaders.isReaderEnabled(app);
        // Example: sourceType "community" with an empty title gives title "Community audio", and
        // because the title equals the label, the text becomes the app name; any other sourceType,
        // empty included, uses "Voice message".
        String typeTitle = "community".equals(sourceType) ? "Community audio" : "Voice message";
        String t = title.isEmpty() ? typeTitle : title;
        String text = typeTitle;
        String a = artist;
        if (reader) {
            t = "GalriRel";
            a = "";
        } else if (t.equals(typeTitle)) {
            text = "GalriRel";
        }
        // The session is refreshed first, so the MediaStyle token set below refers to up-to-date
        // metadata.
        updateSession(app);

        // Request codes 510 and 511 keep the two PendingIntents apart; the toggle goes to
        // ActionReceiver as MEDIA_TOGGLE, which BroadcastActionTask forwards to the web page.
        PendingIntent togglePi = PendingIntent.getBroadcast(app, 510,
            new Intent(app, ActionReceiver.class).setAction("com.galrirel.MEDIA_TOGGLE"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent openPi = PendingIntent.getActivity(app, 511,
            new Intent(app, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // On API 26 and later the builder comes from MediaNotifications.newMediaBuilder; earlier
        // versions use the plain constructor.
        Notification.Builder nb = Build.VERSION.SDK_INT >= 26
            ? MediaNotifications.newMediaBuilder(app)
            : new Notification.Builder(app);
        // The notification is ongoing only while playing, so a paused one can be dismissed; the
        // single play/pause action is index 0, the one shown in compact view.
        nb.setSmallIcon(R.drawable.ic_stat_galrirel)
          .setColor(0xFF01A0FE)
          .setContentTitle(t).setContentText(text)
          .setContentIntent(openPi)
          .setOngoing(playing)
          .setAutoCancel(false)
          .setShowWhen(false)
          .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                     playing ? "Pause" : "Play", togglePi)
          .setStyle(new Notification.MediaStyle()
            .setMediaSession(session.getSessionToken())
            .setShowActionsInCompactView(0));
        if (!reader && artwork != null) nb.setLargeIcon(artwork);
        if (!a.isEmpty()) nb.setSubText(a);
        // "np_lock" defaults to true; in that case lock screens get a generic public version
        // without track details, and the full notification is marked private.
        boolean locked = app.getSharedPreferences("secx", Context.MODE_PRIVATE)
            .getBoolean("np_lock", true);
        if (locked) {
            Notification.Builder publicBuilder = Build.VERSION.SDK_INT >= 26
                ? MediaNotifications.newMediaBuilder(app)
                : new Notification.Builder(app);
            Notification publicVersion = publicBuilder
                .setSmallIcon(R.drawable.ic_stat_galrirel)
                .setContentTitle("GalriRel").setContentText("Audio playing")
                .setContentIntent(openPi).build();
            nb.setPublicVersion(publicVersion);
            nb.setVisibility(Notification.VISIBILITY_PRIVATE);
        } else {
            nb.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        try {
            // The fixed id 8801 means each call replaces the same notification, and reset cancels
            // it by that id.
            NotificationManager nm = (NotificationManager) app
                .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(8801, nb.build());
            notificationShown = true;
        } catch (Throwable t2) {}
    }

    public static synchronized void updateTrack(MainActivity ctx, String rawTitle, String rawArtist,
                                                String rawArtUrl, String rawSourceType) {
        // Nulls become empty strings and title, artist and URL are trimmed, but the source type is
        // kept untrimmed.
        String newTitle = rawTitle == null ? "" : rawTitle.trim();
        String newArtist = rawArtist == null ? "" : rawArtist.trim();
        String newArtUrl = rawArtUrl == null ? "" : rawArtUrl.trim();
        String newSourceType = rawSourceType == null ? "" : rawSourceType;
        // A change in any of the four values sets position and duration back to unknown; playing
        // is forced to true on every call.
        boolean changed = !newTitle.equals(title)
            || !newArtist.equals(artist)
            || !newSourceType.equals(sourceType)
            || !newArtUrl.equals(artUrl);

        title = newTitle;
        artist = newArtist;
        sourceType = newSourceType;
        playing = true;

        if (changed) {
            position = -1;
            duration = -1;
        }
        // The new URL is compared with the stored one before it is overwritten. A new non-empty
        // URL starts a background load tagged with a fresh generation and the title as its key.
        // Example: same title with a new URL means changed is true, artwork is cleared and
        // generation goes from 3 to 4.
        if (!newArtUrl.equals(artUrl)) {
            artUrl = newArtUrl;
            artwork = null;
            if (!artUrl.isEmpty()) {
                Context app = ctx.getApplicationContext();
                final int gen = ++generation;
                final String key = newTitle;
                if (!NotificationReaders.isReaderEnabled(app)) {
                    NetUtil.executor.execute(new ArtworkLoader(app, newArtUrl, key, gen, 2));
                }
            }
        }

        // This show is what sets notificationShown, and so it enables later onPlaybackChanged
        // calls.
        showNotification(ctx);
    }

    /** Updates the playback state; ignored until the notification has been shown. */
    public static synchronized void onPlaybackChanged(MainActivity ctx, long pos, long dur, boolean nowPlaying) {
        if (!notificationShown) return;
        // A negative pos or non-positive dur leaves the stored value unchanged. Example: dur 0 and
        // then 95000 triggers one rebuild; a later 96000 only refreshes the session.
        boolean playingChanged = nowPlaying != playing;
        boolean durationChanged = dur > 0 && duration <= 0;
        playing = nowPlaying;
        if (pos >= 0) position = pos;
        if (dur > 0) duration = dur;
        updateSession(ctx.getApplicationContext());
        if (playingChanged || durationChanged) showNotification(ctx);
    }

    public static void updateSession(Context ctx) {
        // Lazy session creation.
        if (session == null) {
            session = new MediaSession(ctx, "GalriRel media");
            session.setCallback(new MediaControlCallback());
        }

        // Title and artist come out the same way as the notification title in showNotification,
        // reader mode included.
        boolean reader = NotificationReaders.isReaderEnabled(ctx);
        String type = "community".equals(sourceType) ? "Community audio" : "Voice message";
        String t = title.isEmpty() ? type : title;
        String a = artist;

        if (reader) {
            t = "GalriRel";
            a = "";
        }

        try {
            // ARTIST falls back to the app name when empty, while DISPLAY_SUBTITLE is set only for
            // a real artist.
            MediaMetadata.Builder mb = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, t)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, t)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, a.isEmpty() ? "GalriRel" : a);
            if (!a.isEmpty()) mb.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, a);
            if (duration > 0) mb.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
            if (!reader && artwork != null) {
                mb.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork);
                mb.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, artwork);
            }
            session.setMetadata(mb.build());
            // An unknown position (-1) maps to PLAYBACK_POSITION_UNKNOWN. Speed 1 with the current
            // elapsedRealtime lets the system advance the position while playing; speed 0 holds it
            // while paused.
            long reported = position < 0 ? PlaybackState.PLAYBACK_POSITION_UNKNOWN : position;
            session.setPlaybackState(new PlaybackState.Builder()
                .setState(playing ? PlaybackState.STATE_PLAYING
                                  : PlaybackState.STATE_PAUSED,
                          reported, playing ? 1f : 0f, SystemClock.elapsedRealtime())
                .setActions(PlaybackState.ACTION_STOP
                    | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_PLAY
                    | PlaybackState.ACTION_SEEK_TO
                    | PlaybackState.ACTION_PLAY_PAUSE)
                .build());
            session.setActive(true);
        } catch (Throwable t2) {}
    }

    /**
     * Clear all media notification state, dismiss the media-style notification,
     * and deactivate the session.
     */
    public static synchronized void reset(MainActivity ctx) {
        // Incrementing generation here as well leaves any artwork load still running with an older
        // value than the current one.
        title = "";
        artist = "";
        artUrl = "";
        sourceType = "";
        artwork = null;
        playing = false;
        notificationShown = false;
        position = -1;
        duration = -1;
        generation++;

        // Dismiss the notification.
        try {
            NotificationManager nm = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(8801);
        } catch (Throwable __) {}

        // Stop and deactivate the session.
        if (session != null) {
            try {
                session.setPlaybackState(new PlaybackState.Builder()
                    .setState(PlaybackState.STATE_STOPPED,
                              PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0f)
                    .build());
                session.setActive(false);
            } catch (Throwable __) {}
        }
    }

    /** Marks the set's backing map read-only and returns the set. */
    public static BuilderSet freeze(BuilderSet set) {
        // checkIsMutable is called on the backing map before readOnly is set; the same set
        // instance is returned.
        BuilderMap backing = set.backing;
        backing.checkIsMutable();
        backing.readOnly = true;
        return set;
    }

    public static Continuation createContinuation(Object receiver, Continuation completion, BlockFunction block) {
        // The block must be an InvokeBlock; any other BlockFunction fails the cast with
        // ClassCastException.
        return ((InvokeBlock) block).create(receiver, completion);
    }

    public static final FailureResult failure(Throwable exception) {
        // throwOnFailure recognises this wrapper and rethrows the exception it holds.
        return new FailureResult(exception);
    }

    /** Maps a primitive class to its boxed type; other classes are returned as they are. */
    public static final Class javaObjectType(KClassRef kClass) {
        // Example: int.class becomes Integer.class, void maps to Void.class, and String.class is
        // returned unchanged.
        Class type = ((ClassReference) kClass).getJClass();
        if (!type.isPrimitive()) {
            return type;
        }
        switch (type.getName()) {
            case "double":
                type = Double.class;
                break;
            case "int":
                type = Integer.class;
                break;
            case "byte":
                type = Byte.class;
                break;
            case "char":
                type = Character.class;
                break;
            case "long":
                type = Long.class;
                break;
            case "void":
                type = Void.class;
                break;
            case "boolean":
                type = Boolean.class;
                break;
            case "float":
                type = Float.class;
                break;
            case "short":
                type = Short.class;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Reuses the cancellable continuation claimed from a dispatched continuation
     * when it can be reset, otherwise creates a new one.
     */
    public static final CancellableContinuation getCancellableContinuation(Continuation delegate) {
        // A delegate that is not dispatched always gets a fresh continuation in mode 1; when reuse
        // fails, a new one is made in mode 2.
        if (!(delegate instanceof DispatchedContinuation)) {
            return new CancellableContinuation(1, delegate);
        }
        DispatchedContinuation dispatched = (DispatchedContinuation) delegate;
        CancellableContinuation result;
        CancellableContinuation claimed;
        // Claims the delegate's reusable slot by storing REUSABLE_CLAIMED. An empty slot is taken
        // with a plain set and leaves nothing to reuse. A held continuation is swapped out by
        // compareAndSet, which retries while the slot still holds it and rereads the slot if
        // another thread changed it.
        claim: while (true) {
            AtomicReferenceFieldUpdater updater = DispatchedContinuation.REUSABLE_CONTINUATION;
            Object state = updater.get(dispatched);
            MarkerSymbol claimedMarker = DispatchSymbols.REUSABLE_CLAIMED;
            result = null;
            if (state == null) {
                updater.set(dispatched, claimedMarker);
                claimed = null;
                break;
            }
            if (state instanceof CancellableContinuation) {
                do {
                    if (updater.compareAndSet(dispatched, state, claimedMarker)) {
                        claimed = (CancellableContinuation) state;
                        break claim;
                    }
                } while (updater.get(dispatched) == state);
                continue;
            }
            // If the slot is already claimed or holds a Throwable, the loop rereads until it
            // changes; any other value breaks the slot's invariant.
            if (state != claimedMarker && !(state instanceof Throwable)) {
                throw new IllegalStateException("Inconsistent state " + state);
            }
        }
        if (claimed != null) {
            AtomicReferenceFieldUpdater stateUpdater = CancellableContinuation.STATE;
            Object current = stateUpdater.get(claimed);
            // A claimed continuation whose completed state still holds a resume token is not
            // reset; it is detached, and a new continuation is created instead.
            if (current instanceof CompletedState && ((CompletedState) current).resumeToken != null) {
                claimed.detachChild();
            } else {
                // Otherwise its decision and state are set back to their initial values so the
                // same object can be handed out again.
                CancellableContinuation.DECISION.set(claimed, 536870911);
                stateUpdater.set(claimed, ActiveState.INSTANCE);
                result = claimed;
            }
            if (result != null) {
                return result;
            }
        }
        return new CancellableContinuation(2, delegate);
    }

    /** Stores a backup/restore job status update and refreshes its notification. */
    public static void onJobStatus(MainActivity activity, String json, boolean restore) {
        try {
            // A status with an empty state, which includes null or unparsable JSON, is dropped
            // before anything is stored.
            JobStatus status = parseJobStatus(json);
            if (status.status.isEmpty()) {
                return;
            }
            String kind = restore ? "restore" : "backup";
            SharedPreferences prefs = App.getPrefs(activity);
            // The previous state and percent are read before being overwritten so changes can be
            // detected; the raw JSON, state, percent and time go under job_backup_* or
            // job_restore_* keys.
            String lastState = prefs.getString("job_" + kind + "_state", "");
            int lastPercent = prefs.getInt("job_" + kind + "_pct", -1);
            prefs.edit().putString("job_" + kind, json == null ? "" : json)
                .putString("job_" + kind + "_state", status.status)
                .putInt("job_" + kind + "_pct", status.attempts)
                .putLong("job_" + kind + "_at", System.currentTimeMillis()).apply();
            if (restore) {
                // A "started" restore starts RestoreService in the foreground unless it is already
                // running; a failed start is only logged.
                if ("started".equals(status.status) && !RestoreService.sRunning) {
                    Intent intent = new Intent(activity, RestoreService.class).setAction("start");
                    try {
                        ContextCompat.startForegroundService(activity, intent);
                    } catch (Throwable t) {
                        Log.w("SecXApp", "restore fgs start", t);
                    }
                }
                // A cancelled restore clears its notification and stops the service without
                // reaching the progress path.
                if ("cancelled".equals(status.status)) {
                    NotifyHelper.cancelBackupNotification(activity, true);
                    RestoreService.stopFromActivity(activity);
                    return;
                }
                // The restore notification is always redrawn when done, otherwise only when state
                // or percent differ; example: two identical active updates at 40% post it once.
                if (status.isActive() || status.isFinished()) {
                    if (status.isFinished() || !status.status.equals(lastState != null ? lastState : "")
                            || status.attempts != lastPercent) {
                        NotifyHelper.postBackupNotification(activity, true, status);
                    }
                    if (status.isFinished()) {
                        RestoreService.stopFromActivity(activity);
                    }
                }
                return;
            }
            // Backup progress shows no notification while the app is in the foreground and clears
            // any shown one; in the background it uses the same change check.
            if (App.started) {
                NotifyHelper.cancelBackupNotification(activity, false);
                return;
            }
            if (!status.status.equals(lastState != null ? lastState : "") || status.attempts != lastPercent) {
                NotifyHelper.postBackupNotification(activity, false, status);
            }
        } catch (Exception e) {}
    }

    /** Passes a coroutine exception to the registered handlers, then to the thread's handler. */
    public static final void handleCoroutineException(CoroutineContext context, Throwable exception) {
        // Each registered handler is tried in turn. A handler that throws has its failure sent to
        // the current thread's uncaught handler, and the loop goes on. That failure is wrapped
        // with the original exception suppressed, unless the handler threw the original itself.
        for (ExceptionHandler handler : (List<ExceptionHandler>) HandlerRegistry.handlers) {
            try {
                ((HandlerImpl) handler).handleException(context, exception);
            } catch (Throwable t) {
                Throwable reported;
                if (exception == t) {
                    reported = exception;
                } else {
                    reported = new RuntimeException("Exception while trying to handle coroutine exception", t);
                    ToneUtils.addSuppressedSafely(reported, exception);
                }
                Thread thread = Thread.currentThread();
                thread.getUncaughtExceptionHandler().uncaughtException(thread, reported);
            }
        }
        // After all handlers run, the context is attached as suppressed info and the original
        // exception always goes to the thread's handler.
        try {
            ToneUtils.addSuppressedSafely(exception, new CoroutineExceptionInfo(context));
        } catch (Throwable t) {}
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);
    }

    /** Returns the continuation wrapped by the context's interceptor, caching it. */
    public static Continuation intercepted(Continuation continuation) {
        ContinuationImpl impl;
        // Only ContinuationImpl instances are wrapped; any other continuation is returned as
        // given.
        if (continuation instanceof ContinuationImpl) {
            impl = (ContinuationImpl) continuation;
        } else {
            impl = null;
        }
        if (impl != null) {
            continuation = impl.cachedIntercepted;
            if (continuation == null) {
                CoroutineContext context = impl.savedContext;
                ContinuationInterceptor interceptor = (ContinuationInterceptor) context.get(InterceptorKey.INSTANCE);
                Continuation wrapped;
                if (interceptor != null) {
                    // The interceptor must be a Dispatcher; the wrapper is cached in
                    // cachedIntercepted, so later calls return the same object, and with no
                    // interceptor the impl itself is cached.
                    Dispatcher dispatcher = (Dispatcher) interceptor;
                    wrapped = new DispatchedContinuation(dispatcher, impl);
                } else {
                    wrapped = impl;
                }
                impl.cachedIntercepted = wrapped;
                continuation = wrapped;
            }
        }
        return continuation;
    }

    public static JobStatus parseJobStatus(String json) {
        // Defaults are set before parsing, so null or malformed JSON yields an empty-state status,
        // and absent keys keep their defaults.
        JobStatus status = new JobStatus();
        status.status = "";
        status.attempts = -1;
        status.message = "";
        status.path = "";
        status.label = "";
        status.timestamp = 0L;
        if (json == null) {
            return status;
        }
        try {
            JSONObject object = new JSONObject(json);
            status.status = object.optString("state", "");
            // Percent stays -1 when missing or null; otherwise it is clamped to 0..100, e.g. -5
            // becomes 0, 130 becomes 100, and a non-numeric value reads as -1 and becomes 0.
            if (object.has("percent") && !object.isNull("percent")) {
                int percent = object.optInt("percent", -1);
                status.attempts = percent < 0 ? 0 : Math.min(100, percent);
            }
            object.optString("stage", "");
            status.message = object.optString("counts", "");
            status.path = object.optString("totals", "");
            status.label = object.optString("text", "");
            status.timestamp = object.optLong("size", 0L);
            object.optBoolean("auto", false);
        } catch (Exception e) {}
        return status;
    }

    public static final void throwOnFailure(Object value) {
        // The exception is rethrown unchecked; any other value, null included, returns normally.
        if (value instanceof FailureResult) {
            throw rethrow(((FailureResult) value).exception);
        }
    }

    /** Formats with one decimal place, dropping a trailing ".0". */
    public static String formatOneDecimal(double value) {
        // Locale.US keeps the dot as separator so the ".0" check works; e.g. 2.96 formats as "3.0"
        // and returns "3", while 1.44 returns "1.4".
        String s = String.format(Locale.US, "%.1f", Double.valueOf(value));
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets the original throwable pass as it is; the RuntimeException
        // return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
