/*
 * Declares two operations keyed by bill id, bill type and page id, each reporting success as a
 * boolean; the adjusting one also takes a list of adjustment maps.
 */
package kd.data.idi.mservice;

import java.util.List;
import java.util.Map;

/**
 * 方案结果归档与检查项调整服务。
 */
public interface IDISchemaResultFileService {

    boolean tempDataToFile(String billId, String billType, String pageId, Map<String, Object> extParamMap);

    boolean batchAdjustItemResult(String billId, String billType, String pageId, List<Map<String, Object>> adjustMessageList, Map<String, Object> extParamMap);
}
