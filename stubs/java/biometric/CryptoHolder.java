// Compile-only stand-in for androidx.biometric BiometricPrompt.CryptoObject; no job reaches it.
package biometric;

import android.security.identity.IdentityCredential;

import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;

public class CryptoHolder {
    public Cipher cipher;
    public Signature signature;
    public Mac mac;
    public IdentityCredential identityCredential;

    public CryptoHolder(Cipher cipher) {
        this.cipher = cipher;
    }
}
