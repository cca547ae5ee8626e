package androidx.fragment.app;

import android.content.Context;

import app.bridge.NotifyHelper;

import com.galrirel.app.IncomingCallActivity;

/**
 * The end of a quick reply sent from the call screen. It
 * posts the chat's "Sent" notice, or "Not sent" when the server refused the reply; a queued
 * reply shows nothing until its retry.
 */
public final class QuickReplyDone {
    public final IncomingCallActivity activity;
    public final Context app;
    public final String to;
    public final String text;

    public QuickReplyDone(IncomingCallActivity activity, Context app, String to, String text) {
        this.activity = activity;
        this.app = app;
        this.to = to;
        this.text = text;
    }

    /** result is ReplyQueue.sendReply's: "sent", "queued" or "failed". */
    public final void onResult(String result) {
        if ("sent".equals(result)) NotifyHelper.showSendFailure(this.app, this.to, this.text, true);
        else if ("failed".equals(result)) NotifyHelper.showSendFailure(this.app, this.to, this.text, false);
    }
}
