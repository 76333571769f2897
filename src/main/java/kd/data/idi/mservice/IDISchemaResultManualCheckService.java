/*
 * Declares one check over a list of task ids within a scene, returning its outcome as a map.
 */
package kd.data.idi.mservice;

import java.util.List;
import java.util.Map;

/**
 * 方案结果手工确认检查服务。
 */
public interface IDISchemaResultManualCheckService {

    Map<String, Object> checkTaskManualCheckResult(String scene, List<String> taskIdList, Map<String, Object> extParamMap);
}
