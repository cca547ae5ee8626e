// Stand-in for androidx.collection.ArrayMap<String, String> (the message data map).
package n;

import java.util.HashMap;

public final class DataMap extends HashMap<String, String> {
    public DataMap() {
        super();
    }
}
