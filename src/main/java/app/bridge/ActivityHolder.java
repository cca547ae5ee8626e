/*
 * Wraps a MainActivity reference in an ActivityAwareBase subclass, held in a final public field.
 */
package app.bridge;

import app.base.ActivityAwareBase;

import com.galrirel.app.MainActivity;

public final class ActivityHolder extends ActivityAwareBase {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
