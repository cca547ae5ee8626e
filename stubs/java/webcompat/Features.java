// Stand-in for androidx.webkit.internal.WebViewFeatureInternal: the features the app asks about.
package webcompat;

public final class Features {
    private Features() {}

    public static final FeatureSupport ALGORITHMIC_DARKENING = new FeatureSupport("ALGORITHMIC_DARKENING", 0);
    public static final FeatureSupport WEB_MESSAGE_LISTENER = new FeatureSupport("WEB_MESSAGE_LISTENER", 0);
    public static final FeatureSupport DOCUMENT_START_SCRIPT = new FeatureSupport("DOCUMENT_START_SCRIPT", 0);
    public static final FeatureSupport SERVICE_WORKER_BASIC_USAGE = new FeatureSupport("SERVICE_WORKER_BASIC_USAGE", 24);

    private static final FeatureSupport[] ALL = {
            ALGORITHMIC_DARKENING, WEB_MESSAGE_LISTENER, DOCUMENT_START_SCRIPT, SERVICE_WORKER_BASIC_USAGE};

    public static FeatureSupport find(String name) {
        for (FeatureSupport f : ALL) {
            if (f.name.equals(name)) return f;
        }
        // An unknown name gives null in this stub, while androidx throws for a feature it does not
        // know.
        return null;
    }
}
