/*
 * Declares one audit call that takes its parameters as a single string and answers with a map.
 */
package kd.data.idi.mservice;

import java.util.Map;

/**
 * 智能稽核服务。
 */
public interface IDISmartAuditService {

    Map<String, Object> executeSmartAudit(String params);
}
