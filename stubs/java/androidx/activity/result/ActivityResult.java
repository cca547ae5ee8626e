// Stand-in for androidx.activity.result.ActivityResult.
package androidx.activity.result;

import android.content.Intent;

/**
 * Public fields replace the library's getters.
 */
public final class ActivityResult {
    public final int mResultCode;
    public final Intent mData;

    public ActivityResult(int resultCode, Intent data) {
        this.mResultCode = resultCode;
        this.mData = data;
    }
}
