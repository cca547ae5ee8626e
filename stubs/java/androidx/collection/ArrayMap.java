// Stand-in for androidx.collection.ArrayMap<String, String> (the message data map).
package androidx.collection;

import java.util.HashMap;

public final class ArrayMap extends HashMap<String, String> {
    public ArrayMap() {
        super();
    }
}
