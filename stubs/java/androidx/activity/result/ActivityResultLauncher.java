// Stand-in for androidx.activity.result.ActivityResultLauncher (with the ComponentActivity registry's launch):
// launch(input) starts the launch; the parsed result goes to the callback.
package androidx.activity.result;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import contract.RequestPermission;
import contract.StartForResult;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ActivityResultLauncher {
    public final Activity activity;
    public final int requestCode;
    public final Object contract;
    public final ActivityResultCallback callback;

    public ActivityResultLauncher(Activity activity, int requestCode, Object contract, ActivityResultCallback callback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.contract = contract;
        this.callback = callback;
    }

    /**
     * StartForResult takes an Intent; RequestPermission a permission name; RequestPermissions a String[].
     * When every asked permission is already held the result is posted at once, as the library does.
     */
    public final void launch(Object input) {
        if (contract instanceof StartForResult) {
            activity.startActivityForResult((Intent) input, requestCode);
            return;
        }
        final String[] permissions = contract instanceof RequestPermission
                ? new String[]{(String) input} : (String[]) input;
        boolean allGranted = true;
        for (String p : permissions) {
            if (activity.checkPermission(p, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            final int[] grants = new int[permissions.length];
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onPermissionsResult(permissions, grants);
                }
            });
            return;
        }
        activity.requestPermissions(permissions, requestCode);
    }

    /** Called by the activity's onActivityResult for this launcher's request code. */
    public final void onActivityResult(int resultCode, Intent data) {
        callback.onActivityResult(new ActivityResult(resultCode, data));
    }

    /** Called by the activity's onRequestPermissionsResult for this launcher's request code. */
    public final void onPermissionsResult(String[] permissions, int[] grantResults) {
        if (contract instanceof RequestPermission) {
            boolean granted = false;
            for (int g : grantResults) {
                if (g == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                    break;
                }
            }
            callback.onActivityResult(Boolean.valueOf(granted));
            return;
        }
        Map<String, Boolean> result = new LinkedHashMap<>();
        if (permissions != null && grantResults != null) {
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                result.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
        }
        callback.onActivityResult(result);
    }
}
