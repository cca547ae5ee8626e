package strings;

/** String building helper. */
public final class Concat {
    private Concat() {}

    /** Appends both parts to builder and returns the whole text. */
    public static String append(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }
}
