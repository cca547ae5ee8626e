// Stand-in for the holder the splash-screen library hands its SplashScreenViewProvider in (value), also the
// library's future-completion holder of the scheduled-executor glue (value, fail).
package support;

public final class AnimatedItem {
    public Object value;
    public volatile Exception failure;

    public AnimatedItem() {}

    public AnimatedItem(Object value) {
        this.value = value;
    }

    public final void fail(Exception e) {
        failure = e;
    }
}
