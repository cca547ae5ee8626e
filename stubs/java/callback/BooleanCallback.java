// Stand-in for androidx.core.util.Consumer (the one callback shape the app passes a result through).
package callback;

public interface BooleanCallback {
    void accept(Object value);
}
