/*
 * Handles a permission answer, which arrives as a Boolean. Action code 1 queues a ContactsReader
 * on NetUtil.executor with the result and callback id. Any other code reports granted or denied to
 * the page function named by callbackId, as a JSON string.
 */
package app.bridge;

import org.json.JSONObject;

public final class PermissionCallback implements callback.BooleanCallback {
  public final int action;
  public final JsBridge owner;
  public final String callbackId;

  public PermissionCallback(
      final JsBridge owner,
      final String callbackId,
      final int action) {
    this.action = action;
    this.owner = owner;
    this.callbackId = callbackId;
  }

  @Override
  public final void accept(final Object granted) {
    JsBridge bridge = this.owner;
    String callbackId = this.callbackId;
    // The argument must be a Boolean or a ClassCastException is thrown here. A null passes this
    // cast, but the default branch would throw on booleanValue.
    Boolean result = (Boolean) granted;
    bridge.getClass();
    switch (action) {
      case 1:
        NetUtil.executor.execute(new androidx.fragment.app.ContactsReader(bridge, result, callbackId, 6));
        return;
      default: {
        // An id that fails the identifier check gets no reply, because the script below places it
        // between single quotes without quoting it.
        if (!JsBridge.isValidIdentifier(callbackId)) return;
        final String payload = result.booleanValue()
            ? "{\"ok\":true,\"permission\":\"granted\",\"status\":\"granted\"}"
            : "{\"ok\":false,\"permission\":\"denied\",\"status\":\"denied\"}";
        // callbackId is validated above.
        bridge.activity.runScript(
            "try{window['" + callbackId + "'](" + JSONObject.quote(payload) + ")}catch(e){}");
        return;
      }
    }
  }
}
