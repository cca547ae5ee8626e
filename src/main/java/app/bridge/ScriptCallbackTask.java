package app.bridge;

import org.json.JSONObject;

/**
 * m() calls the page callback with false, and n() with true.
 */
public final class ScriptCallbackTask extends e.b_2 {
  public final JsBridge owner;
  public final String callbackId;

  public ScriptCallbackTask(final JsBridge owner, final String callbackId) {
    this.owner = owner;
    this.callbackId = callbackId;
  }

  @Override
  public final void m() {
    owner.activity.runScript("try{window[" + JSONObject.quote(callbackId) + "](false)}catch(e){}");
  }

  @Override
  public final void n() {
    owner.activity.runScript("try{window[" + JSONObject.quote(callbackId) + "](true)}catch(e){}");
  }
}
