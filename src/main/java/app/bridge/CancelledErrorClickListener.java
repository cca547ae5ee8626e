/*
 * Any button press on its dialog sends the same "error"/"cancelled" screen event, whichever button
 * was pressed.
 */
package app.bridge;

import android.content.DialogInterface;

import com.galrirel.app.MainActivity;

public final class CancelledErrorClickListener implements DialogInterface.OnClickListener {
	@Override public final void onClick(DialogInterface d, int w) { MainActivity.sendScreenEvent(0, 0, "error", "cancelled"); }
}
