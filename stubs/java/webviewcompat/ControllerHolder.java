// Stand-in for androidx.webkit.ServiceWorkerControllerCompat's lazily held instance (LAZY_HOLDER.INSTANCE).
package webviewcompat;

import workers.WorkerControllerState;

public final class ControllerHolder {
    public static final WorkerControllerState INSTANCE = new WorkerControllerState();

    private ControllerHolder() {}
}
