/*
 * On cancel, resolves the shared PromptDialogResult with !ok && promptResult == null. A plain
 * confirm with ok false passes true, while any JsPromptResult passes false.
 */
package app.bridge;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

import callback.BooleanCallback;

public final class PromptCancelListener implements DialogInterface.OnCancelListener {
	public final BooleanCallback callback; public final boolean ok; public final JsPromptResult promptResult;
	public PromptCancelListener(PromptDialogResult d, boolean ok, JsPromptResult promptResult) { callback = d; this.ok = ok; this.promptResult = promptResult; }

	@Override public final void onCancel(DialogInterface d) { callback.accept(!ok && promptResult == null); }
}
