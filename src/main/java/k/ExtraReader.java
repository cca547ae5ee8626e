package k;

import java.util.Map;

/**
 * Reads the text of a backup push from its data map.
 */
public final class ExtraReader {

    private ExtraReader() {}

    /**
     * The backup message travels under "body"; null when the push has none.
     */
    public static Object readMessage(Map data) {
        return data.get("body");
    }
}
