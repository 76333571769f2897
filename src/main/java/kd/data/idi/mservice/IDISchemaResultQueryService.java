/*
 * Declares lookups of stored schema results. They cover a bill; a page, area and item;
 * shared-center auto audit for one task or many; adjustments; whether a result exists; and
 * bill-control results for shared-center tasks.
 */
package kd.data.idi.mservice;

import java.util.List;
import java.util.Map;

/**
 * 方案结果查询服务。
 */
public interface IDISchemaResultQueryService {

    List<Map<String, Object>> querySchemaResultByBill(String billId, String entityNumber);

    Map<String, String> querySchemaResultByPkAndPageId(String pageId, String areaId, String itemId);

    Map<String, String> querySchemaResultByPkAndPageId(String billId, String entityNumber, String pageId, String areaId, String itemId, Map<String, Object> extParamMap);

    Map<String, Object> querySchemaResultInSscAutoAudit(long billId, String billType, long taskId, long extPropertyId, Map<String, Object> extParamMap);

    /**
     * Takes a map from extended property id to its task ids and answers with a map keyed by Long.
     */
    Map<Long, Object> queryBatchSchemaResultInSscAutoAudit(Map<Long, List<Long>> extPropertyToTaskIdList, Map<String, Object> extParamMap);

    Map<String, Object> querySchemaResultAdjust(Object billId, String entityNumber, String source, String taskId, Map<String, Object> extParamMap);

    boolean exitsSchemaResult(Object billId, String billType, Map<String, Object> extParamMap);

    Map<Long, Object> queryBillControlResult(List<Long> sscTaskIdList, Map<String, Object> extParamMap);
}
