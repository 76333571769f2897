package kd.fi.fgptas.mservice;

/**
 * Stand-in of the pre-audit application's service registration; its engine is another application.
 */
public class ServiceFactory {

    public static Object getService(String serviceName) {
        return "BillAuditService".equals(serviceName) ? new BillAuditService() : null;
    }
}
