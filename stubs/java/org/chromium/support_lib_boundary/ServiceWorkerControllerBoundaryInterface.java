// Stand-in for org.chromium.support_lib_boundary.ServiceWorkerControllerBoundaryInterface (androidx.webkit AAR).
package org.chromium.support_lib_boundary;

import java.lang.reflect.InvocationHandler;

/**
 * Declares only setServiceWorkerClient, unlike the library interface, which also has
 * getServiceWorkerWebSettings.
 */
public interface ServiceWorkerControllerBoundaryInterface {
    void setServiceWorkerClient(InvocationHandler client);
}
