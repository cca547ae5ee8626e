/*
 * Single resolution point for a JavaScript alert, confirm or prompt dialog. It confirms the prompt
 * with the EditText text, or else the plain result, or cancels it, then dismisses the dialog.
 */
package app.bridge;

import android.app.Dialog;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;

import callback.BooleanCallback;

public final class PromptDialogResult implements BooleanCallback {
	public final boolean[] done; public final JsPromptResult promptResult; public final EditText et; public final JsResult jsResult; public final Dialog dlg;
	public PromptDialogResult(boolean[] done, JsPromptResult promptResult, EditText et, JsResult jsResult, Dialog dlg) {
		this.done = done; this.promptResult = promptResult; this.et = et; this.jsResult = jsResult; this.dlg = dlg;
	}

	@Override public final void accept(Object o) {
		// done is a one-element array, so every holder of it sees the first resolution, and later
		// click or cancel calls cannot answer the WebView twice.
		if (done[0]) return;
		done[0] = true; Boolean ok = (Boolean) o;
		if (promptResult != null) { if (ok) promptResult.confirm(et.getText().toString()); else promptResult.cancel(); }
		else if (jsResult != null) { if (ok) jsResult.confirm(); else jsResult.cancel(); }
		try { dlg.dismiss(); } catch (Throwable ignored) {}
	}
}
