// Stand-in for androidx.webkit.internal.WebViewGlueCommunicator's compat converter: convertSettings gives an
// InvocationHandler over the framework WebSettings (setAlgorithmicDarkeningAllowed reaches the API 33 method).
package webcompat;

import android.os.Build;
import android.webkit.WebSettings;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

public final class GlueHolder {
    public static final GlueHolder INSTANCE = new GlueHolder();

    public final Object converter = new WebkitToCompatConverterBoundaryInterface() {
        @Override
        public InvocationHandler convertSettings(final WebSettings settings) {
            return new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if ("setAlgorithmicDarkeningAllowed".equals(method.getName()) && Build.VERSION.SDK_INT >= 33) {
                        settings.setAlgorithmicDarkeningAllowed((Boolean) args[0]);
                    }
                    return null;
                }
            };
        }
    };

    private GlueHolder() {}
}
