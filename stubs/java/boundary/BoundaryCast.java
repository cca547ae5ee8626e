// Stand-in for org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil.castToSuppLibClass:
// a proxy of the boundary interface over the WebView's InvocationHandler.
package boundary;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public final class BoundaryCast {
    private BoundaryCast() {}

    public static Object cast(Class clazz, Object handler) {
        if (handler == null) return null;
        return Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, (InvocationHandler) handler);
    }
}
