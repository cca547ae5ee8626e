// Stand-in for androidx.biometric.BiometricManager over a stand-in sensor: canAuthenticate() is 0
// (BIOMETRIC_SUCCESS) only while the static switch `available` is on, else 11 (BIOMETRIC_ERROR_NONE_ENROLLED).
// `accept` decides whether the stand-in sensor accepts the next authentication (see v_2).
package androidx.biometric;

import android.content.Context;

public final class BiometricManager {
    public static final int BIOMETRIC_SUCCESS = 0;
    public static final int BIOMETRIC_ERROR_NONE_ENROLLED = 11;

    /** Stand-in sensor: a biometric is enrolled and usable. */
    public static volatile boolean available = false;
    /** Stand-in sensor: the user's biometric matches. */
    public static volatile boolean accept = true;

    public final Context context;

    private BiometricManager(Context context) {
        this.context = context;
    }

    public static BiometricManager from(Context context) {
        return new BiometricManager(context);
    }

    public final int canAuthenticate() {
        return available ? BIOMETRIC_SUCCESS : BIOMETRIC_ERROR_NONE_ENROLLED;
    }
}
