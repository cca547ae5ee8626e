package util;

import java.util.function.Consumer;

/** Small string helpers, and the fixed JSON results passed to a bridge string callback. */
public final class StringUtils {
    private StringUtils() {}

    public static void sendDenied(Consumer done) {
        done.accept("{\"ok\":false,\"error\":\"denied\"}");
    }

    public static void sendUnavailable(Consumer done) {
        done.accept("{\"ok\":false,\"error\":\"unavailable\"}");
    }

    public static void sendDisabled(Consumer done) {
        done.accept("{\"ok\":false,\"error\":\"disabled\"}");
    }

    /** Passes a location JSON text through unchanged. */
    public static void sendLocation(Consumer done, String json) {
        done.accept(json);
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    /** Throws NullPointerException when value is null. */
    public static void check(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
