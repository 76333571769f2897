/*
 * Maps fixed service names to implementation class names, and builds a fresh instance by
 * reflection on each request.
 */
package kd.data.idi.mservice;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务注册：平台按服务名取得本模块的服务实现。
 */
public class ServiceFactory {
    /**
     * Filled once in the static initializer and only read afterwards.
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    static {
        SERVICE_MAP.put("IDISchemaService", IDISchemaServiceImpl.class.getName());
        SERVICE_MAP.put("IDISchemaParallelService", IDISchemaParallelServiceImpl.class.getName());
        SERVICE_MAP.put("IDISchemaResultConvertService", IDISchemaResultConvertServiceImpl.class.getName());
        SERVICE_MAP.put("IDISchemaResultFileService", IDISchemaResultFileServiceImpl.class.getName());
        SERVICE_MAP.put("IDISchemaResultManualCheckService", IDISchemaResultManualCheckServiceImpl.class.getName());
        SERVICE_MAP.put("IDISchemaResultQueryService", IDISchemaResultQueryServiceImpl.class.getName());
        SERVICE_MAP.put("IDISmartAuditService", IDISmartAuditServiceImpl.class.getName());
    }

    public static Object getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        // An unknown name returns null instead of throwing.
        if (className == null) {
            return null;
        }
        try {
            // Needs an accessible no-argument constructor. A new object is made on every call, so
            // callers never share an instance.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, such as a missing constructor, surfaces as
            // IllegalStateException that keeps the cause.
            throw new IllegalStateException("cannot create service " + serviceName, e);
        }
    }
}
