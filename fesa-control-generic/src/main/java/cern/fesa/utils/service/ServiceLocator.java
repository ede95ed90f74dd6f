/*
 * Keeps one lazily made instance per class: the first getService for a class builds it with its
 * no-argument constructor and stores it, and later calls return that same object.
 */
package cern.fesa.utils.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one instance per service class, made on its first request.
 */
public class ServiceLocator {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<Class<?>, Object>();

    private ServiceLocator() {
    }

    /**
     * Static and synchronized, and the map is touched only here, so concurrent first requests for
     * a class build just one instance.
     */
    public static synchronized <T> T getService(Class<T> serviceClass) {
        Object service = SERVICES.get(serviceClass);
        if (service == null) {
            try {
                service = serviceClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create service " + serviceClass.getName(), e);
            }
            SERVICES.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }
}
