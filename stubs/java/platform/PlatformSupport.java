// Compile-only stand-in for kotlin PlatformImplementationsKt (IMPLEMENTATIONS.addSuppressed); no job reaches it.
package platform;

public class PlatformSupport {
    public static PlatformSupport implementation;

    public void addSuppressed(Throwable cause, Throwable exception) {}
}
