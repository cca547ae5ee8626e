// Stand-in for androidx.core.app.RemoteInput: (result key, label, choices, allow free-form input, extras,
// allowed data types); handed to the framework as android.app.RemoteInput.
package androidx.core.app;

import android.os.Build;
import android.os.Bundle;

import java.util.Set;

public class RemoteInput {
    final String resultKey;
    final CharSequence label;
    final CharSequence[] choices;
    final boolean allowFreeFormTextInput;
    final Bundle extras;
    final Set<String> allowedDataTypes;

    public RemoteInput(String resultKey, CharSequence label, CharSequence[] choices, boolean allowFreeFormTextInput,
                Bundle extras, Set<String> allowedDataTypes) {
        this.resultKey = resultKey;
        this.label = label;
        this.choices = choices;
        this.allowFreeFormTextInput = allowFreeFormTextInput;
        this.extras = extras;
        this.allowedDataTypes = allowedDataTypes;
    }

    /**
     * No edit-choices-before-sending setting is kept or passed on, while the library sets it on
     * the builder from API 29.
     */
    android.app.RemoteInput toAndroidRemoteInput() {
        android.app.RemoteInput.Builder b = new android.app.RemoteInput.Builder(resultKey)
                .setLabel(label)
                .setChoices(choices)
                .setAllowFreeFormInput(allowFreeFormTextInput);
        if (extras != null) b.addExtras(extras);
        if (Build.VERSION.SDK_INT >= 26 && allowedDataTypes != null) {
            for (String type : allowedDataTypes) b.setAllowDataType(type, true);
        }
        return b.build();
    }
}
