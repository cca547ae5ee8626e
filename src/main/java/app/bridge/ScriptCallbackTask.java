/*
 * Turns biometric prompt outcomes into a call of the page function named by callbackId. Each call
 * sits in a JavaScript try/catch, so a missing or throwing function is ignored.
 */
package app.bridge;

import androidx.biometric.BiometricPrompt;

import org.json.JSONObject;

/**
 * onAuthenticationError() calls the page callback with false, and onAuthenticationSucceeded() with true.
 */
public final class ScriptCallbackTask extends BiometricPrompt.AuthenticationCallback {
  public final JsBridge owner;
  public final String callbackId;

  public ScriptCallbackTask(final JsBridge owner, final String callbackId) {
    this.owner = owner;
    this.callbackId = callbackId;
  }

  @Override
  public final void onAuthenticationError() {
    // JSONObject.quote turns the id into a quoted string literal, so window[...] looks the
    // function up by name.
    owner.activity.runScript("try{window[" + JSONObject.quote(callbackId) + "](false)}catch(e){}");
  }

  @Override
  public final void onAuthenticationSucceeded() {
    owner.activity.runScript("try{window[" + JSONObject.quote(callbackId) + "](true)}catch(e){}");
  }
}
