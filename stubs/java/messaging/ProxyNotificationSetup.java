// Compile-only stand-in for firebase-messaging ProxyNotificationInitializer setup runnable; no job reaches it.
package messaging;

import android.content.Context;

import tasks.CompletionSource;

public class ProxyNotificationSetup implements Runnable {
    public ProxyNotificationSetup(Context context, boolean enabled, CompletionSource source) {}

    @Override
    public void run() {}
}
