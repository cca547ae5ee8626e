// Stand-in for androidx.biometric.BiometricPrompt.PromptInfo.Builder: a title, b subtitle, c description,
// d negative text, e confirmationRequired, f deviceCredentialAllowed, g allowed authenticators; a() = build().
package androidx.biometric;

public final class u_2 {
    public CharSequence a;
    public CharSequence b;
    public CharSequence c;
    public CharSequence d;
    public boolean e = true;
    public boolean f;
    public int g;

    public final PromptInfo a() {
        return new PromptInfo(a, b, c, d, e, f, g);
    }
}
