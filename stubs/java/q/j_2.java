// Stand-in for androidx.core.app.NotificationCompat.Action.Builder(icon, title, intent): f = remote inputs,
// g = semantic action, d = allow generated replies, h = contextual, j = shows user interface; a() = build.
package q;

import android.app.PendingIntent;

import java.util.ArrayList;

public class j_2 {
    final int icon;
    final CharSequence title;
    final PendingIntent intent;
    public ArrayList<d0_2> f;
    public int g;
    public boolean d = true;
    public boolean h;
    public boolean j = true;

    public j_2(int icon, CharSequence title, PendingIntent intent) {
        this.icon = icon;
        this.title = q_2.d(title);
        this.intent = intent;
    }

    public k_2 a() {
        return new k_2(icon, title, intent, f, d, g, j, h);
    }
}
