package tasks;

import android.content.Context;

import androidx.fragment.app.QuickReplyDone;

import app.bridge.ReplyQueue;

/**
 * Kind 1: sends a quick reply from the call screen, like a notification reply: a "queued" result
 * is stored and retried later. The result then goes to onDone.
 */
public final class QuickReplyTask implements Runnable {
    public final Context ctx;
    public final String to;
    public final String text;
    public final String replyId;
    public final QuickReplyDone onDone;
    public final int kind;

    public QuickReplyTask(Context ctx, String to, String text, String replyId, QuickReplyDone onDone, int kind) {
        this.ctx = ctx;
        this.to = to;
        this.text = text;
        this.replyId = replyId;
        this.onDone = onDone;
        this.kind = kind;
    }

    @Override public final void run() {
        String result = ReplyQueue.sendReply(this.ctx, this.to, this.text, this.replyId);
        if ("queued".equals(result)) {
            ReplyQueue.enqueueReply(this.ctx, this.to, this.text, this.replyId);
            ReplyQueue.scheduleRetry(this.ctx, 0);
        }
        if (this.onDone != null) this.onDone.onResult(result);
    }
}
