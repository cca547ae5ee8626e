// Compile-only stand-in for kotlin TypeIntrinsics (beforeCheckcastToFunctionOfArity); no job reaches it.
package runtime;

public final class TypeChecks {
    public static void checkArity(int arity, Object function) {}
}
