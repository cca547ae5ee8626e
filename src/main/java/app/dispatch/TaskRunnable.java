/*
 * Runs one of many small deferred jobs, chosen by the integer kind given at construction, on
 * whatever thread or handler the instance is posted to. Each instance carries two untyped operands
 * that run() casts to the types its kind expects, so a mismatched pair fails with
 * ClassCastException only when the job runs, not when it is built. Three kinds hand off to private
 * helpers that read the same two fields. The larger branches copy shared content from an intent
 * into the cache and pass it to the page, detect screenshots from a media URI, and answer WebView
 * media permission requests. Kinds without a case of their own, such as 3 and 16, reach the
 * default branch, which treats the operands as a permission request.
 */
package app.dispatch;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Operation;
import androidx.profileinstaller.ProfileInstallerInitializer;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import observer.ScreenshotWatcher;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.galrirel.app.App;
import com.galrirel.app.CallService;
import com.galrirel.app.MainActivity;

import completion.TaskCompletionSource;

import concurrent.FutureUtils;

import db.Database;
import db.InvalidationTracker;
import db.ObserverWrapper;
import db.TableObserver;

import effects.FragmentKey;

import futures.SettableFuture;
import futures.SettableFutureState;

import tasks.ContextTask;
import handlers.HandlerCompat;

import inject.LazyValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import jobs.TaskHolder;

import lazy.LazyHolder;
import lazy.LazyProvider;

import listenable.ListenableFuture;

import listeners.ChangeListener;

import maps.MapIterator;

import messaging.ShareReceiver;
import messaging.TokenProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import registry.ListenerRegistry;

import app.bridge.JsBridge;
import app.bridge.MainActivityCallback;
import app.bridge.NotifyHelper;
import app.bridge.ShellChromeClient;
import app.bridge.WebAssets;
import app.bridge.WebShellUtils;

import splash.SplashView;

import strict.StrictViolation;

import support.AnimatedItem;

import tasks.FutureNode;
import tasks.FutureState;
import tasks.ThreadConfig;

import util.StringUtils;

import tokens.TokenHolder;

import work.CancellationCause;

import workers.SessionToken;
import workers.WorkerHolder;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run(); the values 0 to 27, apart from 3 and 16, have their own cases,
     * and any other value takes the default branch.
     */
    public final int type;
    /**
     * Operand whose type depends on the kind; nothing is checked at construction, and run() casts
     * it to whatever that kind expects.
     */
    public final Object first;
    /**
     * Second operand, cast per kind in the same way; in several kinds it is the argument passed
     * to, or completed by, the object held in first.
     */
    public final Object second;

    /**
     * The parameter order (first, type, second) differs from the field order, so callers pass the
     * kind between the two operands.
     */
    public TaskRunnable(Object first, int type, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    /**
     * Null-checks the database and table names, then walks every observer and wrapper entry of the
     * tracker's observerMap while holding that map's lock. The loop exits through the return once
     * the iterator has no more entries, which also releases the lock.
     */
    private final void notifyObservers() {
        Database database = (Database) first;
        String[] tables = (String[]) second;
        WebShellUtils.checkParameterNotNull(database, "this$0");
        WebShellUtils.checkParameterNotNull(tables, "$tables");
        InvalidationTracker tracker = database.tracker;
        // Works on a copy of the caller's array, so later changes to that array cannot affect this
        // walk.
        String[] copy = Arrays.copyOf(tables, tables.length);
        tracker.getClass();
        WebShellUtils.checkParameterNotNull(copy, "tables");
        // Holding the observerMap monitor for the whole walk keeps other code that synchronizes on
        // the same map from changing it mid-iteration.
        synchronized (tracker.observerMap) {
            Iterator iterator = tracker.observerMap.iterator();
            while (true) {
                MapIterator mapIterator = (MapIterator) iterator;
                if (!mapIterator.hasNext()) {
                    return;
                }
                Map.Entry entry = (Map.Entry) mapIterator.next();
                WebShellUtils.checkExpressionNotNull(entry, "(observer, wrapper)");
                TableObserver key = (TableObserver) entry.getKey();
                ObserverWrapper value = (ObserverWrapper) entry.getValue();
                key.getClass();
            }
        }
    }

    /**
     * Decides the worker's result under worker.mLock, so the read of mAreConstraintsUnmet and the
     * update of mFuture happen together with respect to any other code holding that lock. If the
     * constraints are unmet, the future is completed with a CancellationCause value. Otherwise
     * mFuture is chained to innerFuture and settles when that future does.
     */
    private final void completeFuture() {
        ConstraintTrackingWorker worker = (ConstraintTrackingWorker) first;
        ListenableFuture innerFuture = (ListenableFuture) second;
        WebShellUtils.checkParameterNotNull(worker, "this$0");
        WebShellUtils.checkParameterNotNull(innerFuture, "$innerFuture");
        synchronized (worker.mLock) {
            if (worker.mAreConstraintsUnmet) {
                SettableFuture future = worker.mFuture;
                WebShellUtils.checkExpressionNotNull(future, "future");
                future.set(new CancellationCause());
            } else {
                worker.mFuture.setFuture(innerFuture);
            }
        }
    }

    /**
     * Installs the single value a provider may receive. The delegate must still equal the UNSET
     * sentinel, so a second call throws IllegalStateException. Inside the provider's monitor, the
     * pending node is detached and cleared in the same step that sets the delegate, so code
     * synchronizing on the provider sees either the old pair or the new pair, never a mix.
     */
    private final void provideOnce() {
        LazyProvider provider = (LazyProvider) first;
        LazyValue value = (LazyValue) second;
        if (provider.delegate != LazyProvider.UNSET) {
            throw new IllegalStateException("provide() can be called only once.");
        }
        FutureNode node;
        synchronized (provider) {
            node = provider.pending;
            provider.pending = null;
            provider.delegate = value;
        }
        node.getClass();
    }

    // Dispatches on the task kind given at construction.
    @Override
    public final void run() {
        // The local uri is used only by kind 27, where it receives the result of the recent-image
        // lookup and stays null when that lookup finds nothing.
        int kind = type;
        Uri uri = null;
        switch (kind) {
            case 0:
                ((androidx.activity.result.FontCallback) first).onFontRetrieved((Typeface) second);
                return;
            case 1:
                {
                    // Kind 1 raises the splash view above its siblings in drawing order, then
                    // passes the provider to the listener's hideView.
                    AnimatedItem splashProvider = (AnimatedItem) first;
                    MainActivityCallback finalListener = (MainActivityCallback) second;
                    WebShellUtils.checkParameterNotNull(splashProvider, "$splashScreenViewProvider");
                    WebShellUtils.checkParameterNotNull(finalListener, "$finalListener");
                    ((SplashView) splashProvider.value).getView().bringToFront();
                    finalListener.hideView(splashProvider);
                    return;
                }
            case 2:
                {
                    // Kind 2 marks the transition as complete, then logs the operation only when
                    // verbose logging is enabled for the FragmentManager tag.
                    FragmentKey transitionInfo = (androidx.fragment.app.TransitionInfo) first;
                    Operation operation = (Operation) second;
                    WebShellUtils.checkParameterNotNull(transitionInfo, "$transitionInfo");
                    WebShellUtils.checkParameterNotNull(operation, "$operation");
                    transitionInfo.complete();
                    if (Log.isLoggable("FragmentManager", Log.VERBOSE)) {
                        Log.v("FragmentManager", "Transition for operation " + operation + " has completed");
                    }
                    return;
                }
            case 4:
                {
                    // Kind 4 logs the violation together with the message from first, then throws
                    // it, so the violation propagates out of run() on whatever thread executes
                    // this job.
                    String message = (String) first;
                    StrictViolation violation = (StrictViolation) second;
                    WebShellUtils.checkParameterNotNull(violation, "$violation");
                    Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in " + message, violation);
                    throw violation;
                }
            case 5:
                {
                    ProfileInstallerInitializer initializer = (ProfileInstallerInitializer) first;
                    Context context = (Context) second;
                    initializer.getClass();
                    // On API 28 and later the handler comes from HandlerCompat.createAsync on the
                    // main looper; earlier releases use a plain main-looper handler.
                    Handler handler = Build.VERSION.SDK_INT >= 28 ? HandlerCompat.createAsync(Looper.getMainLooper())
                            : new Handler(Looper.getMainLooper());
                    // Math.max(1000, 1) is 1000, so nextInt yields 0 to 999 and the task runs 5000
                    // to 5999 ms later; for example a draw of 347 posts it with a 5347 ms delay.
                    int nextInt = new Random().nextInt(Math.max(1000, 1));
                    handler.postDelayed(new ContextTask(context, 0), nextInt + 5000);
                    return;
                }
            case 6:
                // Kind 6 walks the tracker's observers; see notifyObservers.
                notifyObservers();
                return;
            case 7:
                {
                    Runnable command = (Runnable) first;
                    StringUtils.check(second);
                    WebShellUtils.checkParameterNotNull(command, "$command");
                    WebShellUtils.checkParameterNotNull(null, "this$0");
                    try {
                        command.run();
                    } catch (Throwable error) {
                        throw null;
                    }
                    throw null;
                }
            case 8:
                {
                    // Kind 8 cancels the given future with interruption allowed only when the
                    // holder's resultFuture currently holds a SettableFutureState; any other value
                    // leaves that future untouched.
                    WorkerHolder holder = (WorkerHolder) first;
                    Future future = (ListenableFuture) second;
                    if (holder.resultFuture.value instanceof SettableFutureState) {
                        future.cancel(true);
                    }
                    return;
                }
            case 9:
                {
                    // Kind 9 passes the token to the holder's processor together with the fixed
                    // argument 3.
                    TokenHolder holder = (TokenHolder) first;
                    SessionToken token = (SessionToken) second;
                    WebShellUtils.checkParameterNotNull(holder, "this$0");
                    WebShellUtils.checkParameterNotNull(token, "$token");
                    holder.processor.handle(token, 3);
                    return;
                }
            case 10:
                {
                    // Kind 10 calls each listener in list order, reading registry.state on every
                    // iteration, so a state change made by one listener is what the next listener
                    // receives.
                    Iterable listeners = (List) first;
                    ListenerRegistry registry = (ListenerRegistry) second;
                    WebShellUtils.checkParameterNotNull(listeners, "$listenersList");
                    WebShellUtils.checkParameterNotNull(registry, "this$0");
                    for (ChangeListener listener : (Iterable<ChangeListener>) listeners) {
                        listener.onChanged(registry.state);
                    }
                    return;
                }
            case 11:
                {
                    TaskHolder holder = (TaskHolder) first;
                    SettableFuture future = (SettableFuture) second;
                    // Kind 11 is the mirror of kind 8: unless the holder's future holds a
                    // SettableFutureState, the given future is chained to a fresh request from
                    // holder.source; otherwise it is cancelled with interruption allowed.
                    if (!(holder.future.value instanceof SettableFutureState)) {
                        future.setFuture(holder.source.request());
                    } else {
                        future.cancel(true);
                    }
                    return;
                }
            case 12:
                // Kind 12 settles the worker's future; see completeFuture.
                completeFuture();
                return;
            case 13:
                {
                    JobService service = (JobInfoSchedulerService) first;
                    JobParameters params = (JobParameters) second;
                    // Kind 13 calls jobFinished with needsReschedule set to false, telling
                    // JobScheduler the job is done and should not be retried.
                    service.jobFinished(params, false);
                    return;
                }
            case 14:
                // Kind 14 installs the value into the provider; see provideOnce.
                provideOnce();
                return;
            case 15:
                {
                    LazyHolder holder = (LazyHolder) first;
                    LazyValue value = (LazyValue) second;
                    // Kind 15 adds the value in one of two ways. While holder.values is null, the
                    // LazyValue itself is queued unresolved in pendingProviders. Once values
                    // exists, value.get() is called and its result is added instead. Because get()
                    // runs inside the holder's monitor, a slow get() blocks other code
                    // synchronizing on the holder, and a result already in the set is not added
                    // twice.
                    Object result = value;
                    synchronized (holder) {
                        Set target;
                        if (holder.values == null) {
                            target = holder.pendingProviders;
                        } else {
                            target = holder.values;
                            result = value.get();
                        }
                        target.add(result);
                    }
                    return;
                }
            case 17:
                {
                    ThreadConfig config = (ThreadConfig) first;
                    Runnable task = (Runnable) second;
                    // Kind 17 sets the priority and, when configured, the StrictMode thread policy
                    // on the calling thread before running the task. Both settings remain on that
                    // thread after this job returns.
                    android.os.Process.setThreadPriority(config.priority);
                    StrictMode.ThreadPolicy policy = config.threadPolicy;
                    if (policy != null) {
                        StrictMode.setThreadPolicy(policy);
                    }
                    task.run();
                    return;
                }
            case 18:
                {
                    Callable callable = (Callable) first;
                    AnimatedItem item = (AnimatedItem) second;
                    try {
                        // Kind 18 runs the callable and publishes its result into the FutureState
                        // held by the item.
                        Object result = callable.call();
                        FutureState state = (FutureState) item.value;
                        state.getClass();
                        // A null result is stored as the NULL_VALUE sentinel, so a future
                        // completed with null can be told apart from one that has no value yet.
                        Object value = result == null ? FutureUtils.NULL_VALUE : result;
                        // The compare-and-set only succeeds while the state's value is still null,
                        // so the first completion wins. If the state was already settled, this
                        // result is dropped and no completion is signalled.
                        if (FutureUtils.helper.casValue(state, null, value)) {
                            FutureUtils.complete(state);
                        }
                    } catch (Exception error) {
                        // Only Exception is caught; an Error thrown by the callable propagates out
                        // of run() instead of failing the item.
                        item.fail(error);
                    }
                    return;
                }
            case 19:
                {
                    ShareReceiver receiver = (ShareReceiver) first;
                    Intent intent = (Intent) second;
                    receiver.getClass();
                    // Kind 19 null-checks the receiver, then passes the intent to the static
                    // handler.
                    ShareReceiver.handleIntent(intent);
                    return;
                }
            case 20:
                {
                    FirebaseMessaging messaging = (FirebaseMessaging) first;
                    TaskCompletionSource source = (TaskCompletionSource) second;
                    messaging.getClass();
                    try {
                        // Kind 20 completes the source with the token. Any Exception thrown while
                        // getting it is set on source.task instead, so callers waiting on that
                        // task see either a value or the failure.
                        source.setResult(messaging.blockingGetToken());
                    } catch (Exception error) {
                        source.task.setException(error);
                    }
                    return;
                }
            case 21:
                {
                    TokenProvider provider = (TokenProvider) first;
                    TaskCompletionSource source = (TaskCompletionSource) second;
                    provider.getClass();
                    try {
                        // Kind 21 follows the same pattern as kind 20, but takes its token from
                        // the provider's fetchToken.
                        source.setResult(provider.fetchToken());
                    } catch (Exception error) {
                        source.task.setException(error);
                    }
                    return;
                }
            case 22:
                {
                    App app = (App) first;
                    Handler handler = (Handler) second;
                    app.getClass();
                    try {
                        // Kind 22 acts only while MainActivity.activeInstance is null. It builds a
                        // WebView on the application context, loads about:blank, and posts a
                        // follow-up task holding that view 4000 ms later. Creating a WebView needs
                        // a thread with a Looper, and any failure, including that one, is
                        // swallowed here.
                        if (MainActivity.activeInstance == null) {
                            WebView view = new WebView(app);
                            view.loadUrl("about:blank");
                            handler.postDelayed(new androidx.activity.PostedTask(15, view), 4000L);
                        }
                    } catch (Throwable error) {}
                    return;
                }
            case 23:
                {
                    JsBridge bridge = (JsBridge) first;
                    Map data = (Map) second;
                    // Kind 23 shows a message notification from the data map, using the bridge's
                    // activity as the context.
                    NotifyHelper.showMessageNotification(bridge.activity, data);
                    return;
                }
            case 24:
                {
                    CallService service = (CallService) first;
                    Map data = (Map) second;
                    String currentCallId = CallService.currentCallId;
                    service.getClass();
                    // Kind 24 loads the avatar bitmap from the avatar and name fields of the map
                    // before any notification is built.
                    Bitmap bitmap = NotifyHelper.loadAvatar(service, CallService.getMapValue("avatar", data), CallService.getMapValue("name", data));
                    // The static currentCallId is read again after the avatar has loaded. The
                    // notification is posted only if call_id in the map still equals it, so a call
                    // that has since changed gets no notification from this job.
                    if (CallService.currentCallId.equals(CallService.getMapValue("call_id", data))) {
                        try {
                            // A fixed id of 77 with a null tag makes each post replace the
                            // previous call notification rather than add another. A
                            // SecurityException from notify is swallowed, leaving no notification.
                            new NotificationManagerCompat(service).notify(null, 77, CallService.buildNotification(service, data, bitmap));
                        } catch (SecurityException error) {}
                    }
                    return;
                }
            case 25:
                {
                    ImageView imageView = (ImageView) first;
                    Bitmap bitmap = (Bitmap) second;
                    // Kind 25 sets the bitmap on the image view; like any view update, this must
                    // run on the thread that owns the view.
                    imageView.setImageBitmap(bitmap);
                    return;
                }
            case 26:
                {
                    // Copies up to ten shared items into the cache and hands text, subject and files to the page.
                    MainActivity activity = (MainActivity) first;
                    Intent intent = (Intent) second;
                    activity.getClass();
                    JSONObject object;
                    Throwable failure;
                    JSONArray array;
                    int index;
                    Iterator iterator;
                    File file;
                    try {
                        object = new JSONObject();
                        // Missing text or subject extras become empty strings, so the payload
                        // always carries both keys.
                        object.put("text",
                                intent.getStringExtra("android.intent.extra.TEXT") == null ? ""
                                : intent.getStringExtra("android.intent.extra.TEXT"));
                        object.put("subject",
                                intent.getStringExtra("android.intent.extra.SUBJECT") != null
                                ? intent.getStringExtra("android.intent.extra.SUBJECT") : "");
                        ArrayList list = new ArrayList<>();
                        // ACTION_SEND carries a single STREAM Uri; any other action is read as a
                        // list of Uris under the same extra.
                        if ("android.intent.action.SEND".equals(intent.getAction())) {
                            Uri parcelableExtra = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
                            if (parcelableExtra != null) {
                                list.add(parcelableExtra);
                            }
                        } else {
                            ArrayList parcelableArrayListExtra = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                            if (parcelableArrayListExtra != null) {
                                list.addAll(parcelableArrayListExtra);
                            }
                        }
                        // Copies go into a "share" folder under the cache directory. The result of
                        // mkdirs is not checked, so an existing folder is fine.
                        file = new File(activity.getCacheDir(), "share");
                        file.mkdirs();
                        array = new JSONArray();
                        iterator = list.iterator();
                        index = 0;
                    } catch (Throwable error) {
                        failure = error;
                        Log.w("ShellApp", "share", failure);
                        return;
                    }
                    // Control is routed by labels. Breaking out of collect ends collection and
                    // goes on to deliver the files. A plain break leaves the loop with failure
                    // set, which is logged at the bottom. Continue follows each successful copy.
                    while (true) {
                        collect: {
                            long size;
                            String name;
                            int next;
                            String type;
                            Uri item;
                            sized: {
                                noResolver: {
                                    queryFailed: {
                                        Cursor cursor;
                                        Throwable queryError;
                                        try {
                                            if (!iterator.hasNext()) {
                                                break collect;
                                            }
                                            item = (Uri) iterator.next();
                                            // next is the 1-based ordinal of the current item.
                                            // index only advances to next after a successful copy,
                                            // so it counts the files already copied.
                                            next = index + 1;
                                            // When ten files have been copied, the eleventh item
                                            // hits this check with index 10 and collection stops.
                                            // Items past the tenth are ignored, while the ten
                                            // already copied are still delivered.
                                            if (index >= 10) {
                                                break collect;
                                            }
                                            // "file" is the name kept when the provider gives no
                                            // display name column, a null name or its query fails.
                                            name = "file";
                                            // The resolver's MIME type may be null; in that case
                                            // it is filled in from the display name after the
                                            // copy.
                                            type = activity.getContentResolver().getType(item);
                                            ContentResolver contentResolver;
                                            try {
                                                contentResolver = activity.getContentResolver();
                                            } catch (Throwable ignored) {
                                                // If getting the resolver fails, control skips the
                                                // query, keeps the default name, and continues with
                                                // size 0.
                                                break noResolver;
                                            }
                                            try {
                                                // A null projection asks for all columns. If the
                                                // query throws, the error is dropped and the item is
                                                // still copied, with the default name and size 0.
                                                cursor = contentResolver.query(item, null, null, null, null);
                                            } catch (Throwable error) {
                                                queryError = error;
                                                break queryFailed;
                                            }
                                        } catch (Throwable error) {
                                            failure = error;
                                            break;
                                        }
                                        hasSize: {
                                            try {
                                                // Only the first row is read. The display name
                                                // replaces "file" only when the column exists and
                                                // holds a value. A present _size column skips the
                                                // zero default that follows.
                                                if (cursor != null && cursor.moveToFirst()) {
                                                    int columnIndex = cursor.getColumnIndex("_display_name");
                                                    int sizeIndex = cursor.getColumnIndex("_size");
                                                    if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
                                                        name = cursor.getString(columnIndex);
                                                    }
                                                    if (sizeIndex >= 0) {
                                                        size = cursor.getLong(sizeIndex);
                                                        break hasSize;
                                                    }
                                                }
                                            } catch (Throwable error) {
                                                // An error while reading the row closes the cursor,
                                                // attaching any close failure as suppressed. The
                                                // error then falls through to the same size-0
                                                // fallback as a failed query, keeping any name
                                                // already read.
                                                try {
                                                    cursor.close();
                                                } catch (Throwable closeError) {
                                                    try {
                                                        error.addSuppressed(closeError);
                                                    } catch (Throwable suppressError) {
                                                        queryError = suppressError;
                                                        break queryFailed;
                                                    }
                                                }
                                                try {
                                                    throw error;
                                                } catch (Throwable rethrown) {
                                                    queryError = rethrown;
                                                    break queryFailed;
                                                }
                                            }
                                            try {
                                                // Reached when there is no cursor or row, or no
                                                // _size column; size 0 is replaced later by the
                                                // copied file's length.
                                                size = 0L;
                                            } catch (Throwable error) {
                                                failure = error;
                                                break;
                                            }
                                        }
                                        try {
                                            // The cursor is closed once its values are read; a
                                            // failure to close it is ignored.
                                            if (cursor != null) {
                                                try {
                                                    cursor.close();
                                                } catch (Throwable ignored) {}
                                            }
                                            break sized;
                                        } catch (Throwable error) {
                                            failure = error;
                                            break;
                                        }
                                    }
                                }
                                try {
                                    size = 0L;
                                } catch (Throwable error) {
                                    failure = error;
                                    break;
                                }
                            }
                            InputStream input;
                            Throwable copyError;
                            copy: {
                                String fileName;
                                File target;
                                OutputStream output;
                                try {
                                    // The file name is the current time in milliseconds, the
                                    // ordinal, and the display name with every character outside
                                    // letters, digits, dot, underscore and hyphen replaced by
                                    // underscore. For example, the second item named "my photo
                                    // (1).jpg" becomes T_2_my_photo__1_.jpg, where T is the time.
                                    // Slashes cannot survive this step, so the file always lands
                                    // directly in the share folder.
                                    fileName = System.currentTimeMillis() + "_" + next + "_"
                                            + name.replaceAll("[^A-Za-z0-9._-]", "_");
                                    target = new File(file, fileName);
                                    // openInputStream may return null; the copy loop then writes
                                    // nothing, leaving an empty file.
                                    input = activity.getContentResolver().openInputStream(item);
                                    try {
                                        // If the output file cannot be opened, that error closes
                                        // the input on the copy-failure path, and the whole share
                                        // is then aborted.
                                        output = new FileOutputStream(target);
                                    } catch (Throwable error) {
                                        copyError = error;
                                        break copy;
                                    }
                                } catch (Throwable error) {
                                    failure = error;
                                    break;
                                }
                                try {
                                    // Copies through a 64 KiB buffer until read returns 0 or less;
                                    // read returns -1 at end of stream.
                                    byte[] buffer = new byte[65536];
                                    while (input != null) {
                                        int read = input.read(buffer);
                                        if (read <= 0) {
                                            break;
                                        }
                                        output.write(buffer, 0, read);
                                    }
                                } catch (Throwable error) {
                                    // A write or read failure closes the output, attaching any
                                    // close failure as suppressed, and is then treated as a copy
                                    // failure that aborts the whole share.
                                    try {
                                        output.close();
                                    } catch (Throwable closeError) {
                                        try {
                                            error.addSuppressed(closeError);
                                        } catch (Throwable suppressError) {
                                            copyError = suppressError;
                                            break copy;
                                        }
                                    }
                                    try {
                                        throw error;
                                    } catch (Throwable rethrown) {
                                        copyError = rethrown;
                                        break copy;
                                    }
                                }
                                try {
                                    // A failure while closing the output also aborts the share,
                                    // since buffered bytes may not have reached the file.
                                    output.close();
                                } catch (Throwable error) {
                                    copyError = error;
                                    break copy;
                                }
                                try {
                                    if (input != null) {
                                        input.close();
                                    }
                                    // Falls back to a MIME type guessed from the display name when
                                    // the resolver gave none.
                                    if (type == null) {
                                        type = WebAssets.mimeTypeOf(name);
                                    }
                                    // Records the type in the secx preferences under share_type_
                                    // followed by the generated file name.
                                    activity.getSharedPreferences("secx", Context.MODE_PRIVATE).edit().putString("share_type_" + fileName, type)
                                            .apply();
                                    // The entry's url points at the generated file under
                                    // /__app_share/. Its name is the original display name, not
                                    // the sanitized one.
                                    JSONObject entry = new JSONObject()
                                            .put("url", app.bridge.NetUtil.url("/__app_share/") + Uri.encode(fileName))
                                            .put("name", name).put("type", type);
                                    // When the provider reported no size or zero, the copied
                                    // file's length is used instead; for example, a file with no
                                    // _size column that copied 2048 bytes reports 2048.
                                    if (size <= 0L) {
                                        size = target.length();
                                    }
                                    array.put(entry.put("size", size));
                                    index = next;
                                    continue;
                                } catch (Throwable error) {
                                    failure = error;
                                    break;
                                }
                            }
                            // On the copy-failure path the input is closed, with any close error
                            // attached to the pending error. That error is then rethrown, so the
                            // loop ends and the share is logged without notifying the page.
                            Throwable pending = copyError;
                            if (input != null) {
                                try {
                                    try {
                                        input.close();
                                    } catch (Throwable closeError) {
                                        pending.addSuppressed(closeError);
                                    }
                                } catch (Throwable error) {
                                    failure = error;
                                    break;
                                }
                            }
                            try {
                                throw pending;
                            } catch (Throwable error) {
                                failure = error;
                                break;
                            }
                        }
                        try {
                            // The payload is saved to preferences and pendingShareSent is set before
                            // the script runs. A failure while saving is ignored, so the script
                            // still runs.
                            object.put("files", array);
                            try {
                                activity.getSharedPreferences("secx", Context.MODE_PRIVATE).edit()
                                        .putString("pending_share_json", object.toString()).apply();
                                activity.pendingShareSent = true;
                            } catch (Throwable ignored) {}
                            // The script retries up to 60 times, 200 ms apart (about 12 seconds),
                            // until window.secxShareIncoming exists, then calls it once with the
                            // payload. The JSON object's text is embedded directly as a script
                            // literal.
                            activity.runScriptOnUi("(function(p){var n=0;function go(){n++;if(typeof window.secxShareIncoming==='function'){window.secxShareIncoming(p);return}if(n<60)setTimeout(go,200)}go()})("
                                    + object + ")");
                            return;
                        } catch (Throwable error) {
                            failure = error;
                            break;
                        }
                    }
                    // Reached from any plain break out of the loop. Files copied so far stay in
                    // the cache, but the page receives nothing.
                    Log.w("ShellApp", "share", failure);
                    return;
                }
            case 27:
                {
                    // Without a URI, falls back to the newest image added in the last ten seconds.
                    ScreenshotWatcher watcher = (ScreenshotWatcher) first;
                    Uri data = (Uri) second;
                    // In this kind the watcher's owner is used as the MainActivity for both the
                    // recent-image lookup and the event.
                    Object owner = watcher.owner;
                    if (data == null) {
                        Context context = (MainActivity) owner;
                        context.getClass();
                        lookup: {
                            try {
                                ContentResolver contentResolver = context.getContentResolver();
                                Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                // Queries external images newest first by date_added, projecting
                                // only _id and date_added, and reads just the first row.
                                Cursor cursor = contentResolver.query(imagesUri, new String[]{"_id", "date_added"}, null,
                                        null, "date_added DESC");
                                stale: {
                                    empty: {
                                        if (cursor != null) {
                                            Uri latest;
                                            try {
                                                if (!cursor.moveToFirst()) {
                                                    break empty;
                                                }
                                                long addedAt = cursor.getLong(1);
                                                // date_added is in seconds, so the current time is
                                                // divided down to seconds before comparing. For
                                                // example, with now at 1000 s, an image added at 995
                                                // s (5 s old) is accepted, while one added at 985 s
                                                // (15 s old) is stale.
                                                if (System.currentTimeMillis() / 1000L - addedAt > 10L) {
                                                    break stale;
                                                }
                                                // Builds the content URI of the newest image from
                                                // its _id.
                                                latest = ContentUris.withAppendedId(imagesUri, cursor.getLong(0));
                                            } catch (Throwable error) {
                                                try {
                                                    cursor.close();
                                                } catch (Throwable closeError) {
                                                    error.addSuppressed(closeError);
                                                }
                                                throw error;
                                            }
                                            cursor.close();
                                            uri = latest;
                                            break lookup;
                                        }
                                    }
                                    // An empty or stale result only closes the cursor when there
                                    // is one; uri stays null in every such case.
                                    if (cursor == null) {
                                        break lookup;
                                    }
                                }
                                cursor.close();
                            } catch (Throwable ignored) {}
                        }
                        // data is now the recent image's URI, or null, in which case nothing
                        // further happens.
                        data = uri;
                    }
                    if (data != null) {
                        MainActivity activity = (MainActivity) owner;
                        activity.getClass();
                        matched: {
                            // Otherwise the name, relative path or file path must mention a screenshot.
                            if (!String.valueOf(data).toLowerCase(Locale.ROOT).contains("screenshot")) {
                                try {
                                    Cursor cursor = activity.getContentResolver()
                                            .query(data, new String[]{"_display_name", "relative_path", "_data"}, null,
                                            null, null);
                                    noRow: {
                                        if (cursor != null) {
                                            boolean contains;
                                            try {
                                                if (!cursor.moveToFirst()) {
                                                    break noRow;
                                                }
                                                StringBuilder builder = new StringBuilder();
                                                String[] columns = {"_display_name", "relative_path", "_data"};
                                                // The non-null values are joined with spaces and
                                                // matched case-insensitively. For example, a
                                                // relative_path of "Pictures/Screenshots/" matches.
                                                for (int i = 0; i < 3; i++) {
                                                    int columnIndex = cursor.getColumnIndex(columns[i]);
                                                    if (columnIndex >= 0) {
                                                        String string = cursor.getString(columnIndex);
                                                        if (string != null) {
                                                            builder.append(string);
                                                            builder.append(' ');
                                                        }
                                                    }
                                                }
                                                contains = builder.toString().toLowerCase(Locale.ROOT)
                                                        .contains("screenshot");
                                            } catch (Throwable error) {
                                                try {
                                                    cursor.close();
                                                } catch (Throwable closeError) {
                                                    error.addSuppressed(closeError);
                                                }
                                                throw error;
                                            }
                                            cursor.close();
                                            if (contains) {
                                                break matched;
                                            }
                                            // The row exists but does not mention a screenshot, so
                                            // no event fires.
                                            return;
                                        }
                                    }
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                    // A null cursor or an empty result also ends the job without
                                    // an event.
                                    return;
                                } catch (Throwable failed) {
                                    // Any failure while querying or reading the row ends the job
                                    // without an event.
                                    return;
                                }
                            }
                        }
                        // Fires the screenshot event with the URI's string form, for URIs that
                        // matched either by their own text or by their row.
                        activity.fireCaptureEvent("screenshot", data.toString());
                    }
                    return;
                }
            default:
                {
                    // Grants WebView media access only to allowed hosts, asking for missing runtime permissions first.
                    ShellChromeClient client = (ShellChromeClient) first;
                    PermissionRequest request = (PermissionRequest) second;
                    client.getClass();
                    String origin = request.getOrigin() == null ? "" : String.valueOf(request.getOrigin().getHost());
                    if (MainActivity.trustedHosts.contains(origin)) {
                        ArrayList list = new ArrayList<>();
                        String[] resources = request.getResources();
                        int length = resources.length;
                        int index = 0;
                        MainActivity activity;
                        while (true) {
                            // client.activity is re-read on each pass, and after the loop it holds
                            // the activity used below, even when no resources were requested.
                            activity = client.activity;
                            if (index >= length) {
                                break;
                            }
                            String resource = resources[index];
                            // Video capture needs CAMERA and audio capture needs RECORD_AUDIO;
                            // only permissions not yet granted are collected. Other resource types
                            // add nothing to the list.
                            if ("android.webkit.resource.VIDEO_CAPTURE".equals(resource)) {
                                activity.getClass();
                                if (ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                                    list.add("android.permission.CAMERA");
                                }
                            }
                            if ("android.webkit.resource.AUDIO_CAPTURE".equals(resource)) {
                                activity.getClass();
                                if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                                    list.add("android.permission.RECORD_AUDIO");
                                }
                            }
                            index++;
                        }
                        if (list.isEmpty()) {
                            // With every needed permission already held, all the requested
                            // resources are granted at once, including any that need no runtime
                            // permission.
                            request.grant(request.getResources());
                            return;
                        }
                        // The request is stored on the activity before the launcher starts, and
                        // only the missing permissions are requested. For example, if video and
                        // audio are requested and the camera permission is already granted, only
                        // RECORD_AUDIO is asked for.
                        activity.pendingPermissionRequest = request;
                        activity.mediaPickLauncher.launch((String[]) list.toArray(new String[0]));
                        return;
                    }
                    // Any host not in trustedHosts is denied outright, whatever it requested.
                    request.deny();
                    return;
                }
        }
    }
}
