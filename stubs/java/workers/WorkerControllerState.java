// Stand-in for androidx.webkit.internal.ServiceWorkerControllerImpl: the cached framework or boundary controller.
package workers;

public final class WorkerControllerState {
    public Object frameworkController;
    public Object boundaryController;
}
