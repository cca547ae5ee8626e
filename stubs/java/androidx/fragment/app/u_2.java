// Compile-only stand-in for kotlin UninitializedPropertyAccessException / undelivered-element exception; no job reaches it.
package androidx.fragment.app;

public class u_2 extends RuntimeException {
    public u_2(String message) {
        super(message);
    }

    public u_2(String message, Throwable cause) {
        super(message, cause);
    }
}
