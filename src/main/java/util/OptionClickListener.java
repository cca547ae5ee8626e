package util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.galrirel.app.ActionReceiver;
import com.galrirel.app.CallService;
import com.galrirel.app.IncomingCallActivity;

/**
 * The call screen's buttons, by kind: 0 "Remind me", 1 "Message", 2 Decline, 3 Accept. As a
 * dialog listener it sends the chosen quick reply.
 */
public final class OptionClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
    public final IncomingCallActivity activity;
    public final int kind;

    public OptionClickListener(IncomingCallActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override public final void onClick(View v) {
        IncomingCallActivity a = this.activity;
        switch (this.kind) {
            case 0: {
                // The reminder to call back is scheduled by ActionReceiver; the call is declined.
                a.sendBroadcast(new Intent(a, ActionReceiver.class)
                        .setAction("com.galrirel.CALL_REMIND")
                        .putExtra("call_id", a.callId)
                        .putExtra("from", a.senderId)
                        .putExtra("name", a.displayName));
                CallService.endCall(a, a.callId);
                a.finish();
                return;
            }
            case 1: {
                int theme = a.isDarkTheme
                        ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                        : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
                new AlertDialog.Builder(a, theme)
                        .setTitle("Message")
                        .setItems(IncomingCallActivity.QUICK, this)
                        .show();
                return;
            }
            case 2:
                CallService.endCall(a, a.callId);
                a.finish();
                return;
            default:
                // Answering happens in MainActivity once the keyguard is gone.
                a.dismissKeyguardThen(new androidx.activity.PostedTask(30, a));
        }
    }

    /** A quick reply chosen in the "Message" list. */
    @Override public final void onClick(DialogInterface dialog, int which) {
        this.activity.sendQuickReply(IncomingCallActivity.QUICK[which]);
    }
}
