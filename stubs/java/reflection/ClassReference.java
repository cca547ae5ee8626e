// Compile-only stand-in for kotlin jvm internal ClassBasedDeclarationContainer (jClass); no job reaches it.
package reflection;

public interface ClassReference {
    Class getJClass();
}
