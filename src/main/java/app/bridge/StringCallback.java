/*
 * Calls window[callbackId] with a string result, inside a JavaScript try/catch so a missing
 * function is ignored.
 */
package app.bridge;

import java.util.function.Consumer;

import org.json.JSONObject;

// Passes a string result to the page callback named by callbackId.
public final class StringCallback implements Consumer {
  public final JsBridge owner;
  public final String callbackId;

  public StringCallback(final JsBridge owner, final String callbackId) {
    this.owner = owner;
    this.callbackId = callbackId;
  }

  @Override
  public final void accept(final Object json) {
    JsBridge owner = this.owner;
    String callbackId = this.callbackId;
    owner.getClass();
    // The argument must be a String. Both the id and the value pass through JSONObject.quote, so
    // quote characters in either cannot end their literals early.
    owner.activity.runScript(
        "try{window[" + JSONObject.quote(callbackId) + "](" + JSONObject.quote((String) json) + ")}catch(e){}");
  }
}
