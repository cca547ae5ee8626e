// Compile-only stand-in for androidx.biometric CryptoObjectUtils.Api28Impl (framework CryptoObject factories); no job reaches it.
package androidx.biometric;

import android.hardware.biometrics.BiometricPrompt;

import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;

public final class C_2 {
    public static BiometricPrompt.CryptoObject a(Signature signature) {
        return null;
    }

    public static BiometricPrompt.CryptoObject b(Cipher cipher) {
        return null;
    }

    public static BiometricPrompt.CryptoObject c(Mac mac) {
        return null;
    }
}
