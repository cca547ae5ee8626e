// Compile-only stand-in for androidx.biometric CryptoObjectUtils.Api23Impl (key generation helpers); no job reaches it.
package androidx.biometric;

import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;

import javax.crypto.KeyGenerator;

/**
 * Every method returns null or does nothing, whereas the library's helpers build, configure and
 * initialize key specs.
 */
public final class Api23Impl {
    public static KeyGenParameterSpec buildKeyGenParameterSpec(KeyGenParameterSpec.Builder builder) {
        return null;
    }

    public static KeyGenParameterSpec.Builder getKeyGenParameterSpecBuilder(String keystoreAlias, int purposes) {
        return null;
    }

    public static void initKeyGenerator(KeyGenerator keyGenerator, KeyGenParameterSpec spec) throws InvalidAlgorithmParameterException {}

    public static void setBlockModeCBC(KeyGenParameterSpec.Builder builder) {}

    public static void setEncryptionPaddingPKCS7(KeyGenParameterSpec.Builder builder) {}
}
