// Stand-in for androidx.biometric.BiometricPrompt over the stand-in sensor of BiometricManager: b(info) =
// authenticate; on the executor the callback gets n() (success) when the sensor is available and accepts,
// else m() (error).
package androidx.biometric;

import android.app.Activity;

import java.util.concurrent.Executor;

public final class v_2 {
    public final Activity activity;
    public final Executor executor;
    public final e.b_2 callback;

    public v_2(Activity activity, Executor executor, e.b_2 callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    public final void b(PromptInfo info) {
        if (info == null) throw new IllegalArgumentException("PromptInfo cannot be null.");
        final boolean success = BiometricManager.available && BiometricManager.accept;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (success) callback.n();
                else callback.m();
            }
        });
    }
}
