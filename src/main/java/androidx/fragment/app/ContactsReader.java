package androidx.fragment.app;

import android.database.Cursor;
import android.provider.ContactsContract;

import app.bridge.JsBridge;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background job posted to NetUtil.executor once the contacts permission is answered
 * (PermissionCallback action 1). Kind 6 reads the phone contacts and passes the result to the
 * page callback as JSON text: {"ok":true,"contacts":[{"name","phone"}]} or
 * {"ok":false,"error":"denied"|"failed"}.
 */
public final class ContactsReader implements Runnable {
    public final int kind;
    public final JsBridge bridge;
    public final Boolean granted;
    public final String callbackId;

    public ContactsReader(JsBridge bridge, Boolean granted, String callbackId, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.granted = granted;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        String json;
        if (this.granted == null || !this.granted.booleanValue()) {
            json = "{\"ok\":false,\"error\":\"denied\"}";
        } else {
            json = "{\"ok\":false,\"error\":\"failed\"}";
            Cursor c = null;
            try {
                String[] projection = {
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER};
                c = this.bridge.activity.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                JSONArray list = new JSONArray();
                if (c != null) {
                    while (c.moveToNext()) {
                        String name = c.getString(0);
                        String phone = c.getString(1);
                        if (phone == null || phone.isEmpty()) continue;
                        list.put(new JSONObject().put("name", name == null ? "" : name).put("phone", phone));
                    }
                }
                json = new JSONObject().put("ok", true).put("contacts", list).toString();
            } catch (Throwable ignored) {
            } finally {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        this.bridge.activity.runScript("try{window[" + JSONObject.quote(this.callbackId) + "](" + JSONObject.quote(json) + ")}catch(e){}");
    }
}
