// Compile-only stand-in for androidx.biometric CryptoObjectUtils.Api23Impl (key generation helpers); no job reaches it.
package androidx.biometric;

import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;

import javax.crypto.KeyGenerator;

public final class B_2 {
    public static KeyGenParameterSpec a(KeyGenParameterSpec.Builder builder) {
        return null;
    }

    public static KeyGenParameterSpec.Builder b(String keystoreAlias, int purposes) {
        return null;
    }

    public static void c(KeyGenerator keyGenerator, KeyGenParameterSpec spec) throws InvalidAlgorithmParameterException {}

    public static void d(KeyGenParameterSpec.Builder builder) {}

    public static void e(KeyGenParameterSpec.Builder builder) {}
}
