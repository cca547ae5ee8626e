// Stand-in for androidx.biometric.BiometricPrompt on API 30+: b(info) = authenticate, handed on to the framework's
// android.hardware.biometrics.BiometricPrompt built from the PromptInfo (title, subtitle, description, negative
// button, confirmation, allowed authenticators). On the executor the callback gets n() (onAuthenticationSucceeded)
// for a success, and m() (onAuthenticationError) for an error, a cancel or the negative button (the library's
// ERROR_NEGATIVE_BUTTON). A rejected biometric (onAuthenticationFailed) leaves the prompt up for another try; the
// app's callback has nothing for it.
package androidx.biometric;

import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public final class v_2 {
    public final Activity activity;
    public final Executor executor;
    public final e.b_2 callback;

    public v_2(Activity activity, Executor executor, e.b_2 callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    public final void b(PromptInfo info) {
        if (info == null) throw new IllegalArgumentException("PromptInfo cannot be null.");
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
                .setTitle(info.title)
                .setSubtitle(info.subtitle)
                .setDescription(info.description)
                .setConfirmationRequired(info.confirmationRequired)
                .setAllowedAuthenticators(info.allowedAuthenticators);
        if (info.negativeButtonText != null) {
            builder.setNegativeButton(info.negativeButtonText, executor, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.m();
                }
            });
        }
        builder.build().authenticate(new CancellationSignal(), executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                callback.m();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                callback.n();
            }
        });
    }
}
