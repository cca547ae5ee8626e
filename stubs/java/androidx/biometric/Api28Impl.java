// Compile-only stand-in for androidx.biometric CryptoObjectUtils.Api28Impl (framework CryptoObject factories); no job reaches it.
package androidx.biometric;

import android.hardware.biometrics.BiometricPrompt;

import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;

public final class Api28Impl {
    public static BiometricPrompt.CryptoObject create(Signature signature) {
        return null;
    }

    public static BiometricPrompt.CryptoObject create(Cipher cipher) {
        return null;
    }

    public static BiometricPrompt.CryptoObject create(Mac mac) {
        return null;
    }
}
