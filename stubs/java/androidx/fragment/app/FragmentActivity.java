// Stand-in for androidx.fragment.app.FragmentActivity (through androidx.activity.ComponentActivity):
// registerForActivityResult is usable from the constructor.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import java.util.ArrayList;

public class FragmentActivity extends Activity {
    /** Request codes of the registered launchers start here, one per registerForActivityResult call. */
    public static final int FIRST_REQUEST_CODE = 0x5a00;

    private final ArrayList<ActivityResultLauncher> launchers = new ArrayList<>();
    private final OnBackPressedDispatcher backDispatcher = new OnBackPressedDispatcher();

    public FragmentActivity() {
        super();
    }

    /**
     * Takes the callback first and the contract second, the reverse of the library's order, and
     * the code comes from the launcher count rather than from a result registry.
     */
    public final ActivityResultLauncher registerForActivityResult(ActivityResultCallback callback, Object contract) {
        ActivityResultLauncher launcher = new ActivityResultLauncher(this, FIRST_REQUEST_CODE + launchers.size(), contract, callback);
        launchers.add(launcher);
        return launcher;
    }

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return backDispatcher;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultLauncher launcher : launchers) {
            if (launcher.requestCode == requestCode) {
                launcher.onActivityResult(resultCode, data);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ActivityResultLauncher launcher : launchers) {
            if (launcher.requestCode == requestCode) {
                launcher.onPermissionsResult(permissions, grantResults);
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        if (backDispatcher.hasEnabledCallbacks()) {
            backDispatcher.onBackPressed();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        backDispatcher.clear();
        super.onDestroy();
    }
}
