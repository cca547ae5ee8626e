// Stand-in for androidx.biometric.BiometricManager on API 30+: canAuthenticate() hands on to the framework's
// android.hardware.biometrics.BiometricManager, asking (as the library's no-argument form does) whether a
// biometric of class 2 or better (BIOMETRIC_WEAK) can be used, and answers with the framework's code
// (0 = BIOMETRIC_SUCCESS).
package androidx.biometric;

import android.content.Context;

public final class BiometricManager {
    public final Context context;

    private BiometricManager(Context context) {
        this.context = context;
    }

    public static BiometricManager from(Context context) {
        return new BiometricManager(context);
    }

    public final int canAuthenticate() {
        return context.getSystemService(android.hardware.biometrics.BiometricManager.class)
                .canAuthenticate(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK);
    }
}
