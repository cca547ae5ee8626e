// Compile-only stand-in for androidx.biometric CryptoObjectUtils.Api30Impl; no job reaches it.
package androidx.biometric;

import android.hardware.biometrics.BiometricPrompt;
import android.security.identity.IdentityCredential;

public final class Api30Impl {
    public static BiometricPrompt.CryptoObject create(IdentityCredential identityCredential) {
        return null;
    }
}
