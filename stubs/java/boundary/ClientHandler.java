// Compile-only stand-in for BoundaryInterfaceReflectionUtil.createInvocationHandlerFor; no job reaches it.
package boundary;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class ClientHandler implements InvocationHandler {
    public ClientHandler(Object delegate) {
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        return null;
    }
}
