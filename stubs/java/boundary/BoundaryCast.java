// Compile-only stand-in for org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil.castToSuppLibClass;
// no job reaches it.
package boundary;

public final class BoundaryCast {
    public static Object cast(Class clazz, Object handler) {
        return null;
    }
}
