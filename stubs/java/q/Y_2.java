// Stand-in for androidx.core.app.Person (as its Builder fills it): a = name, b = icon, c = uri, d = key,
// e = bot, f = important.
package q;

import android.app.Person;

import androidx.core.graphics.drawable.IconCompat;

public class Y_2 {
    public CharSequence a;
    public IconCompat b;
    public String c;
    public String d;
    public boolean e;
    public boolean f;

    public Y_2() {}

    /** The framework Person (API 28+). */
    Person toAndroidPerson() {
        return new Person.Builder()
                .setName(a)
                .setIcon(b == null ? null : b.toIcon())
                .setUri(c)
                .setKey(d)
                .setBot(e)
                .setImportant(f)
                .build();
    }
}
