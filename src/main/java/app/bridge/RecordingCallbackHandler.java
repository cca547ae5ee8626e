/*
 * Backs dynamic proxies for system callbacks. Kind 0 turns accept into a recording on/off change,
 * and other kinds turn onScreenCaptured into a capture event. Object methods get identity
 * semantics, and any other method returns a zero value or null rather than throwing.
 */
package app.bridge;

import com.galrirel.app.MainActivity;
import com.galrirel.app.ScreenShare;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

// Proxy handler for the recording (kind 0) and screen-capture callbacks
public final class RecordingCallbackHandler implements InvocationHandler {
	public final int kind; public final MainActivity activity;
	public RecordingCallbackHandler(MainActivity a, int kind) { this.kind = kind; activity = a; }

	@Override
	public final Object invoke(Object proxy, Method method, Object[] args) {
		switch (kind) {
			case 0: {
				String n = method.getName();
				if ("accept".equals(n)) {
					// Only an Integer argument equal to 1 means on; 0, any other value, or a
					// missing or non-Integer argument all mean off.
					boolean on = args != null && args.length > 0 && args[0] instanceof Integer && ((Integer) args[0]) == 1;
					activity.onRecordingStateChanged(on);
					return null;
				}
				else if ("hashCode".equals(n)) return System.identityHashCode(proxy);
				else if ("equals".equals(n)) return proxy == (args != null && args.length > 0 ? args[0] : null);
				else if ("toString".equals(n)) return "SecXRecordingCallback";
				// Primitive return types need a boxed zero, since a proxy returning null for a
				// primitive throws NullPointerException.
				Class<?> rt = method.getReturnType();
				if (rt == boolean.class) return false;
				if (rt == int.class) return 0;
				if (rt == long.class) return 0L;
				if (rt == float.class) return 0f;
				if (rt == double.class) return 0d;
				return null;
			}
			default: {
				String n = method.getName();
				// The event is "screen_record" while ScreenShare.sharing is set and "screenshot"
				// otherwise.
				if ("onScreenCaptured".equals(n)) { activity.fireCaptureEvent(ScreenShare.sharing ? "screen_record" : "screenshot", null); return null; }
				else if ("hashCode".equals(n)) return System.identityHashCode(proxy);
				else if ("equals".equals(n)) return proxy == (args != null && args.length > 0 ? args[0] : null);
				else if ("toString".equals(n)) return "SecXCaptureCallback";
				Class<?> rt = method.getReturnType();
				if (rt == boolean.class) return false;
				if (rt == int.class) return 0;
				if (rt == long.class) return 0L;
				if (rt == float.class) return 0f;
				if (rt == double.class) return 0d;
				return null;
			}
		}
	}
}
