package util;

import android.app.KeyguardManager;

import com.galrirel.app.IncomingCallActivity;

/** Runs the pending step once the keyguard is dismissed; a cancel or an error runs nothing. */
public final class KeyguardDismissListener extends KeyguardManager.KeyguardDismissCallback {
    public final IncomingCallActivity activity;
    public final androidx.activity.PostedTask then;

    public KeyguardDismissListener(IncomingCallActivity activity, androidx.activity.PostedTask then) {
        this.activity = activity;
        this.then = then;
    }

    @Override public final void onDismissSucceeded() {
        if (this.then != null) this.then.run();
    }
}
