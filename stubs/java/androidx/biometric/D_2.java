// Compile-only stand-in for androidx.biometric CryptoObjectUtils.Api30Impl; no job reaches it.
package androidx.biometric;

import android.hardware.biometrics.BiometricPrompt;
import android.security.identity.IdentityCredential;

public final class D_2 {
    public static BiometricPrompt.CryptoObject a(IdentityCredential identityCredential) {
        return null;
    }
}
