// Compile-only stand-in for androidx.work SettableFuture; no job reaches it.
package futures;

import java.util.concurrent.TimeUnit;

import listenable.ListenableFuture;

public class SettableFuture implements ListenableFuture {
    public Object value;

    /**
     * Keeps nothing and returns false; the library stores v and returns true once.
     */
    public boolean set(Object v) {
        return false;
    }

    public boolean setFuture(ListenableFuture future) {
        return false;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public Object get() {
        return null;
    }

    @Override
    public Object get(long timeout, TimeUnit unit) {
        return null;
    }
}
