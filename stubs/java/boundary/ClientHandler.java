// Stand-in for BoundaryInterfaceReflectionUtil.createInvocationHandlerFor: calls on the handler go to the
// delegate's public method of the same name and parameter types.
package boundary;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ClientHandler implements InvocationHandler {
    public final Object delegate;

    public ClientHandler(Object delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Method target = delegate.getClass().getMethod(method.getName(), method.getParameterTypes());
        try {
            return target.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}
