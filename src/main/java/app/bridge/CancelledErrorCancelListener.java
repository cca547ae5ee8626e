/*
 * Reports a cancelled dialog to the page as an "error" screen event with the reason "cancelled".
 */
package app.bridge;

import android.content.DialogInterface;

import com.galrirel.app.MainActivity;

public final class CancelledErrorCancelListener implements DialogInterface.OnCancelListener {
	@Override public final void onCancel(DialogInterface d) { MainActivity.sendScreenEvent(0, 0, "error", "cancelled"); }
}
