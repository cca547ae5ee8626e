// Stand-in for androidx.biometric.BiometricPrompt.AuthenticationCallback: m() = onAuthenticationError,
// n() = onAuthenticationSucceeded.
package e;

public abstract class b_2 {
    public void m() {}

    public void n() {}
}
