/*
 * Saves the last loaded web-app HTML as shell_last.html in the files directory and records its
 * owner, save time and a SHA-1 of the current auth token in preferences. Two checks read this
 * state: whether a large enough copy exists, and whether a stored token hash matches the current
 * session's token. The remaining static helpers throw NullPointerException with this class's
 * frames trimmed, collect and report failures through context handlers, and run a scoped block at
 * once on the current thread.
 */
package app.bridge;

import android.content.Context;

import com.galrirel.app.App;
import com.galrirel.app.MainActivity;

import functions.Action1;
import functions.Action2;
import handlers.ExceptionReporter;
import jobs.CompletionNode;
import jobs.Disposable;
import jobs.ExceptionHandler;
import jobs.ExceptionHandlers;
import jobs.FailedResult;
import jobs.IncompleteBox;
import jobs.IncompleteState;
import jobs.States;
import jobs.Worker;
import jobs.WorkerImpl;
import runtime.ExecutionContext;
import runtime.TypeChecks;
import scopes.ScopedTask;
import suspension.SuspendState;
import util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** Cache/authorization for the last-loaded web app, plus shared runtime checks. */
public abstract class WebShellUtils {

    public static volatile boolean shellPending;
    public static volatile boolean shellDirty;
    public static volatile boolean shellSaving;

    /**
     * Null-safe equality: two nulls are equal, and null never equals a non-null value.
     */
    public static boolean equalsNullable(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static boolean isShellAuthorized(MainActivity a) {
        try {
            // A stored hash that is missing or empty, a missing token, or any exception all mean
            // not authorized. Otherwise the SHA-1 hex of the token's UTF-8 bytes must equal the
            // stored shell_auth.
            String stored = App.getPrefs(a).getString("shell_auth", "");
            if (stored == null || stored.isEmpty()) return false;
            String t = NetUtil.extractAuthToken(NetUtil.buildCookieHeader(a));
            if (t == null) return false;
            return stored.equals(WebAssets.sha1Hex(t.getBytes("UTF-8")));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Runs handler on element. A failure with no pending exception is wrapped in a new exception
     * that names the element, and that wrapper is returned. A later failure is added as suppressed
     * to the pending one, so callers can collect failures over many elements and throw once.
     */
    public static final androidx.fragment.app.KotlinRuntimeException callUndeliveredHandler(Action1 handler, Object element,
            androidx.fragment.app.KotlinRuntimeException pending) {
        try {
            handler.call(element);
        } catch (Throwable t) {
            // If pending already wraps this very throwable, a fresh wrapper is returned instead of
            // suppressing t into its own wrapper.
            if (pending == null || pending.getCause() == t) {
                return new androidx.fragment.app.KotlinRuntimeException("Exception in undelivered element handler for " + element, t);
            }
            ToneUtils.addSuppressedSafely(pending, t);
        }
        return pending;
    }

    /**
     * Like the other check helpers, this one trims this class's frames, so the thrown trace starts
     * at the caller.
     */
    public static void checkNotNull(Object value) {
        if (value == null) {
            NullPointerException e = new NullPointerException();
            trimStackTrace(WebShellUtils.class.getName(), e);
            throw e;
        }
    }

    public static void checkNotNullMessage(Object value, String message) {
        if (value == null) {
            NullPointerException e = new NullPointerException(message);
            trimStackTrace(WebShellUtils.class.getName(), e);
            throw e;
        }
    }

    public static void checkExpressionNotNull(Object value, String expression) {
        if (value == null) {
            NullPointerException e = new NullPointerException(expression.concat(" must not be null"));
            trimStackTrace(WebShellUtils.class.getName(), e);
            throw e;
        }
    }

    public static void checkParameterNotNull(Object value, String parameter) {
        if (value == null) {
            // Thread.getStackTrace lists frames above this class as well, so the first loop finds
            // this class and the second steps past it. For [getStackTrace, checkParameterNotNull,
            // Foo.bar] the caller is Foo.bar.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String name = WebShellUtils.class.getName();
            int i;
            // Skip to this class's frames, then past them to the caller.
            for (i = 0; !stackTrace[i].getClassName().equals(name); i++) {}
            for (; stackTrace[i].getClassName().equals(name); i++) {}
            StackTraceElement caller = stackTrace[i];
            String message = "Parameter specified as non-null is null: method " + caller.getClassName() + "."
                    + caller.getMethodName() + ", parameter " + parameter;
            NullPointerException e = new NullPointerException(message);
            trimStackTrace(WebShellUtils.class.getName(), e);
            throw e;
        }
    }

    /**
     * Uses the handler stored under ExceptionHandlers.KEY when there is one. With no handler, or
     * when the lookup or handler throws, the error goes to MediaNotifier.handleCoroutineException.
     * A failure that differs from the original error is wrapped, with the original added as
     * suppressed.
     */
    public static final void handleCoroutineException(ExecutionContext context, Throwable error) {
        try {
            ExceptionHandler handler = (ExceptionHandler) context.get(ExceptionHandlers.KEY);
            if (handler != null) {
                ((ExceptionReporter) handler).handleException(context, error);
                return;
            }
        } catch (Throwable t) {
            if (error != t) {
                RuntimeException wrapped = new RuntimeException("Exception while trying to handle coroutine exception", t);
                ToneUtils.addSuppressedSafely(wrapped, error);
                error = wrapped;
            }
            MediaNotifier.handleCoroutineException(context, error);
            return;
        }
        MediaNotifier.handleCoroutineException(context, error);
    }

    public static boolean hasShellHtmlFile(MainActivity a) {
        boolean found = false;
        try {
            File file = new File(a.getFilesDir(), "shell_last.html");
            // Only a regular file longer than 2000 bytes counts, and any exception counts as no
            // file.
            if (file.isFile() && file.length() > 2000L) {
                found = true;
            }
        } catch (Throwable ignored) {
        }
        return found;
    }

    public static Disposable registerCompletion(Worker worker, boolean onCancelling, CompletionNode node, int mask) {
        // Bit 1 of mask forces the first flag to false and bit 2 sets the second. Mask 3 with
        // onCancelling true passes (false, true); mask 0 passes (onCancelling, false).
        boolean first = (mask & 1) != 0 ? false : onCancelling;
        boolean second = (mask & 2) != 0;
        return ((WorkerImpl) worker).registerCompletion(first, second, node);
    }

    /** Drops the frames up to and including the last one of the given class. */
    public static void trimStackTrace(String className, RuntimeException e) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        int length = stackTrace.length;
        int last = -1;
        for (int i = 0; i < length; i++) {
            if (className.equals(stackTrace[i].getClassName())) {
                last = i;
            }
        }
        // When the class never appears, last goes from -1 to 0 and the trace is kept whole. Frames
        // [Foo, WebShellUtils, Bar, WebShellUtils, Baz] become [Baz].
        last++;
        e.setStackTrace(Arrays.copyOfRange(stackTrace, last, length));
    }

    public static boolean saveShellHtml(MainActivity a, String owner, String html) {
        // Rejects a missing, empty or over-64-character owner and null html. The html must be 2000
        // to 2,000,000 characters with no NUL character, and its first 512 characters, lowercased,
        // must contain <html or <!doctype.
        if (owner != null && !owner.isEmpty() && owner.length() <= 64 && html != null) {
            int length = html.length();
            if (length >= 2000 && length <= 2000000 && html.indexOf(0) < 0) {
                String head = html.substring(0, Math.min(length, 512)).toLowerCase();
                if (head.contains("<html") || head.contains("<!doctype")) {
                    try {
                        // Write to a temporary file first, then rename it into place.
                        File file = new File(a.getFilesDir(), "shell_last.html");
                        File part = new File(file.getPath() + ".part");
                        try (FileOutputStream out = new FileOutputStream(part)) {
                            out.write(html.getBytes("UTF-8"));
                        }
                        // If the rename fails, the partial file is deleted and the preferences are
                        // not updated.
                        if (!part.renameTo(file)) {
                            part.delete();
                            return false;
                        }
                        // Without a readable token an empty hash is stored, and isShellAuthorized
                        // treats an empty stored value as not authorized.
                        String auth = "";
                        try {
                            String t = NetUtil.extractAuthToken(NetUtil.buildCookieHeader(a));
                            if (t != null) {
                                auth = WebAssets.sha1Hex(t.getBytes("UTF-8"));
                            }
                        } catch (Throwable ignored) {
                        }
                        // Preferences are written only after the file is in place, recording
                        // owner, token hash and the save time in milliseconds.
                        a.getSharedPreferences("secx", Context.MODE_PRIVATE).edit().putString("shell_owner", owner)
                                .putString("shell_auth", auth).putLong("shell_at", System.currentTimeMillis()).apply();
                        return true;
                    } catch (Throwable t) {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Calls block with receiver and scope on the current thread, turning a thrown exception into a
     * FailedResult. A suspended result is returned as is; otherwise tryComplete decides the
     * outcome. PENDING yields the suspended marker, a FailedResult state rethrows its cause, an
     * IncompleteBox with an inner state yields that state, and any other state is returned itself.
     */
    public static final Object startUndispatched(ScopedTask scope, ScopedTask receiver, Action2 block) {
        try {
            Object result;
            try {
                TypeChecks.checkArity(2, block);
                result = block.call(receiver, scope);
            } catch (Throwable t) {
                result = new FailedResult(t, false);
            }
            Object suspended = SuspendState.COROUTINE_SUSPENDED;
            if (result != suspended) {
                Object state = scope.tryComplete(result);
                if (state != States.PENDING) {
                    if (state instanceof FailedResult) {
                        throw ((FailedResult) state).cause;
                    }
                    IncompleteBox box;
                    if (state instanceof IncompleteBox) {
                        box = (IncompleteBox) state;
                    } else {
                        box = null;
                    }
                    if (box != null) {
                        IncompleteState inner = box.state;
                        if (inner != null) {
                            return inner;
                        }
                    }
                    suspended = state;
                }
            }
            return suspended;
        } catch (Throwable t) {
            // Whatever was thrown, including a FailedResult's cause, leaves unwrapped.
            throw rethrowUnchecked(t);
        }
    }

    public static void throwUninitialized(String property) {
        // For property x the message reads "lateinit property x has not been initialized", and the
        // thrown trace starts at the caller.
        String message = StringUtils.concat("lateinit property ", property, " has not been initialized");
        androidx.fragment.app.KotlinRuntimeException error = new androidx.fragment.app.KotlinRuntimeException(message);
        trimStackTrace(WebShellUtils.class.getName(), error);
        throw error;
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception passes through without being
        // wrapped. The declared return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
