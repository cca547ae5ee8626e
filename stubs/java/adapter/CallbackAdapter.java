// Compile-only stand-in for androidx.webkit.internal.ServiceWorkerClientAdapter; no job reaches it.
package adapter;

public final class CallbackAdapter {
    public CallbackAdapter(int kind, Object client) {
    }
}
