// Stand-in for androidx.biometric.BiometricPrompt on API 30+: authenticate(info) is handed on to the framework's
// android.hardware.biometrics.BiometricPrompt built from the PromptInfo (title, subtitle, description, negative
// button, confirmation, allowed authenticators). On the executor the callback gets onAuthenticationSucceeded()
// for a success, and onAuthenticationError() for an error, a cancel or the negative button (the library's
// ERROR_NEGATIVE_BUTTON). A rejected biometric (onAuthenticationFailed) leaves the prompt up for another try; the
// app's callback has nothing for it.
package androidx.biometric;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public final class BiometricPrompt {
    public final Activity activity;
    public final Executor executor;
    public final AuthenticationCallback callback;

    public BiometricPrompt(Activity activity, Executor executor, AuthenticationCallback callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    public final void authenticate(PromptInfo info) {
        if (info == null) throw new IllegalArgumentException("PromptInfo cannot be null.");
        android.hardware.biometrics.BiometricPrompt.Builder builder = new android.hardware.biometrics.BiometricPrompt.Builder(activity)
                .setTitle(info.title)
                .setSubtitle(info.subtitle)
                .setDescription(info.description)
                .setConfirmationRequired(info.confirmationRequired)
                .setAllowedAuthenticators(info.allowedAuthenticators);
        if (info.negativeButtonText != null) {
            builder.setNegativeButton(info.negativeButtonText, executor, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onAuthenticationError();
                }
            });
        }
        builder.build().authenticate(new CancellationSignal(), executor, new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                callback.onAuthenticationError();
            }

            @Override
            public void onAuthenticationSucceeded(android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                callback.onAuthenticationSucceeded();
            }
        });
    }

    /** Stand-in for BiometricPrompt.AuthenticationCallback. */
    public abstract static class AuthenticationCallback {
        public void onAuthenticationError() {}

        public void onAuthenticationSucceeded() {}
    }
}
