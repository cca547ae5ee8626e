// Stand-in for androidx.core.app.Person, with the fields its Builder fills.
package androidx.core.app;

import androidx.core.graphics.drawable.IconCompat;

public class Person {
    public CharSequence mName;
    public IconCompat mIcon;
    public String mUri;
    public String mKey;
    public boolean mIsBot;
    public boolean mIsImportant;

    /**
     * A public no-argument constructor; the library builds a Person only through Person.Builder.
     */
    public Person() {}

    /** The framework Person (API 28+). */
    android.app.Person toAndroidPerson() {
        return new android.app.Person.Builder()
                .setName(mName)
                .setIcon(mIcon == null ? null : mIcon.toIcon())
                .setUri(mUri)
                .setKey(mKey)
                .setBot(mIsBot)
                .setImportant(mIsImportant)
                .build();
    }
}
