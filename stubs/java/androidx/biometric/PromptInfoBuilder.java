// Stand-in for androidx.biometric.BiometricPrompt.PromptInfo.Builder.
package androidx.biometric;

public final class PromptInfoBuilder {
    public CharSequence mTitle;
    public CharSequence mSubtitle;
    public CharSequence mDescription;
    public CharSequence mNegativeButtonText;
    public boolean mIsConfirmationRequired = true;
    public boolean mIsDeviceCredentialAllowed;
    public int mAllowedAuthenticators;

    /**
     * build() checks nothing, while the library throws IllegalArgumentException for an empty
     * title.
     */
    public final PromptInfo build() {
        return new PromptInfo(mTitle, mSubtitle, mDescription, mNegativeButtonText, mIsConfirmationRequired,
                mIsDeviceCredentialAllowed, mAllowedAuthenticators);
    }
}
