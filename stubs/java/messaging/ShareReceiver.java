// Compile-only stand-in for firebase-messaging notification-open logging (handleIntent); no job reaches it.
package messaging;

import android.content.Intent;

public class ShareReceiver {
    public static void handleIntent(Intent intent) {}
}
