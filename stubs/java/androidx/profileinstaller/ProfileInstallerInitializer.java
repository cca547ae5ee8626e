// Compile-only stand-in for androidx.profileinstaller ProfileInstallerInitializer; no job reaches it.
package androidx.profileinstaller;

public class ProfileInstallerInitializer {
}
