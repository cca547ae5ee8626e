/*
 * A broadcast receiver tied to one IncomingCallActivity: a matching action finishes that activity,
 * and any other action is ignored.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrirel.app.IncomingCallActivity;

/** Kind 3: closes the call screen when com.galrirel.CALL_UI_END arrives. */
public final class CallEndReceiver extends BroadcastReceiver {
    public final int kind;
    public final IncomingCallActivity activity;

    public CallEndReceiver(int kind, IncomingCallActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public final void onReceive(Context context, Intent intent) {
        // The literal is the receiver of equals, so an intent with a null action is ignored rather
        // than throwing.
        if ("com.galrirel.CALL_UI_END".equals(intent.getAction())) this.activity.finish();
    }
}
