// Stand-in for androidx.fragment.app.FragmentActivity (through androidx.activity.ComponentActivity):
// j(callback, contract) = registerForActivityResult, usable from the constructor; h() = getOnBackPressedDispatcher.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.d_2;

import java.util.ArrayList;

public class y_2 extends Activity {
    /** Request codes of the registered launchers start here, one per j() call. */
    public static final int FIRST_REQUEST_CODE = 0x5a00;

    private final ArrayList<d_2> launchers = new ArrayList<>();
    private final OnBackPressedDispatcher backDispatcher = new OnBackPressedDispatcher();

    public y_2() {
        super();
    }

    public final d_2 j(ActivityResultCallback callback, Object contract) {
        d_2 launcher = new d_2(this, FIRST_REQUEST_CODE + launchers.size(), contract, callback);
        launchers.add(launcher);
        return launcher;
    }

    public final OnBackPressedDispatcher h() {
        return backDispatcher;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (d_2 launcher : launchers) {
            if (launcher.requestCode == requestCode) {
                launcher.onActivityResult(resultCode, data);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (d_2 launcher : launchers) {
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
