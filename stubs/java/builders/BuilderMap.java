// Compile-only stand-in for kotlin collections builders MapBuilder; no job reaches it.
package builders;

public class BuilderMap {
    public boolean readOnly;

    public void checkIsMutable() {}
}
