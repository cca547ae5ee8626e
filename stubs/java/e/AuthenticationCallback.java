// Stand-in for androidx.biometric.BiometricPrompt.AuthenticationCallback.
package e;

public abstract class AuthenticationCallback {
    public void onAuthenticationError() {}

    public void onAuthenticationSucceeded() {}
}
