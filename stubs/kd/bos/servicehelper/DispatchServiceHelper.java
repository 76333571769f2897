package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;

/**
 * Platform stand-in: the service dispatch. The service comes from the application's
 * kd.&lt;cloud&gt;.&lt;app&gt;.mservice.ServiceFactory, and the public method of that name whose parameters
 * accept the arguments is invoked (the most specific one when several do).
 */
public class DispatchServiceHelper {

    /**
     * This stub finds the service inside the same process, by reflection on the factory class,
     * whereas the platform's dispatch sends the call through its microservice layer to whichever
     * node hosts the application.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service;
        try {
            Class<?> factory = Class.forName("kd." + cloudId + "." + appId + ".mservice.ServiceFactory");
            service = factory.getMethod("getService", String.class).invoke(null, serviceName);
        } catch (ReflectiveOperationException e) {
            throw new KDException("no service factory for " + cloudId + "." + appId + ": " + e);
        }
        if (service == null) {
            throw new KDException("no service " + serviceName + " in " + cloudId + "." + appId);
        }
        Object[] args = params == null ? new Object[0] : params;
        Method chosen = null;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)
                    && (chosen == null || assignable(chosen.getParameterTypes(), method.getParameterTypes()))) {
                chosen = method;
            }
        }
        if (chosen == null) {
            throw new KDException("no method " + methodName + " of " + serviceName + " takes these arguments");
        }
        try {
            return chosen.invoke(service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDException(String.valueOf(cause));
        } catch (IllegalAccessException e) {
            throw new KDException(e.toString());
        }
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /** Whether every parameter of the more general method takes the other's parameter types. */
    private static boolean assignable(Class<?>[] general, Class<?>[] specific) {
        for (int i = 0; i < general.length; i++) {
            if (!box(general[i]).isAssignableFrom(box(specific[i]))) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return type == boolean.class ? Boolean.class : type == long.class ? Long.class
                : type == int.class ? Integer.class : type == double.class ? Double.class : Object.class;
    }
}
