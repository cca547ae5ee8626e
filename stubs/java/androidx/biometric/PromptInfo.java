// Stand-in for androidx.biometric.BiometricPrompt.PromptInfo.
package androidx.biometric;

/**
 * Fields are public with no getters, unlike the library's PromptInfo, which exposes getters such
 * as getTitle().
 */
public final class PromptInfo {
    public final CharSequence title;
    public final CharSequence subtitle;
    public final CharSequence description;
    public final CharSequence negativeButtonText;
    public final boolean confirmationRequired;
    public final boolean deviceCredentialAllowed;
    public final int allowedAuthenticators;

    public PromptInfo(CharSequence title, CharSequence subtitle, CharSequence description,
            CharSequence negativeButtonText, boolean confirmationRequired, boolean deviceCredentialAllowed,
            int allowedAuthenticators) {
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.negativeButtonText = negativeButtonText;
        this.confirmationRequired = confirmationRequired;
        this.deviceCredentialAllowed = deviceCredentialAllowed;
        this.allowedAuthenticators = allowedAuthenticators;
    }
}
