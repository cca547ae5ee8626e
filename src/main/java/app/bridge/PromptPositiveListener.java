/*
 * Resolves the prompt with the inverse of ok: ok false confirms and ok true cancels.
 */
package app.bridge;

import android.view.View;

import callback.BooleanCallback;

public final class PromptPositiveListener implements View.OnClickListener {
	public final BooleanCallback callback; public final boolean ok;
	public PromptPositiveListener(PromptDialogResult callback, boolean ok) { this.callback = callback; this.ok = ok; }

	@Override public final void onClick(View v) { callback.accept(!ok); }
}
