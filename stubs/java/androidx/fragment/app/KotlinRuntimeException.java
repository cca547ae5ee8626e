// Compile-only stand-in for kotlin UninitializedPropertyAccessException / undelivered-element exception; no job reaches it.
package androidx.fragment.app;

public class KotlinRuntimeException extends RuntimeException {
    public KotlinRuntimeException(String message) {
        super(message);
    }

    public KotlinRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
