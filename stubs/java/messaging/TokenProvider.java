// Compile-only stand-in for firebase-messaging token fetch; no job reaches it.
package messaging;

public interface TokenProvider {
    Object fetchToken() throws Exception;
}
