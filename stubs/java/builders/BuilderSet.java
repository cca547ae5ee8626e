// Compile-only stand-in for kotlin collections builders SetBuilder; no job reaches it.
package builders;

public class BuilderSet {
    public BuilderMap backing;
}
