package webshell;

import android.content.DialogInterface;

/** Dialog button listener; kind 1 runs its task when the button is pressed. */
public final class RunnableClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Runnable task;

    public RunnableClickListener(int kind, Runnable task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 1) {
            task.run();
        }
    }
}
