package app.bridge;

import com.galrirel.app.MainActivity;

import java.util.HashMap;

/** Kind 4: drops the server-side session of a cancelled chunked upload. */
public final class ActionTask implements Runnable {
    public final String arg;
    public final MainActivity activity;
    public final int kind;

    public ActionTask(String arg, MainActivity activity, int kind) {
        this.arg = arg;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 4) return;
        try {
            HashMap<String, String> form = new HashMap<>();
            form.put("action", "upload_cancel");
            form.put("upload_id", arg);
            NetUtil.sendRequest(activity, "POST", "/inc/chat_api.php", form);
        } catch (Throwable ignored) {
        }
    }
}
