/*
 * Declares the main schema service contract. Most calls return a String and come in two forms: one
 * takes a loaded DynamicObject, the other a bill id with its bill type. Variants add schema choice
 * by one number or a list of numbers, a page id, courier parameters and an extra-parameter map.
 * Besides execution, the contract covers matching, summaries, bill control singly or in batches,
 * re-rendering the last result, basic schema info, mobile and workflow views, and saving a manual
 * adjustment.
 */
package kd.data.idi.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mservice.result.ServiceResult;
import kd.data.idi.engine.courier.service.CourierParam;

/**
 * 检查方案服务：匹配、执行方案并按 PC、移动端、共享中心、工作流与操作视图返回结果。
 */
public interface IDISchemaService {

    String findMatchSchema(DynamicObject bizObj);

    String executeSchema(DynamicObject bizObj);

    String executeSchema(DynamicObject bizObj, String schemaNumber);

    String executeSchemaByList(DynamicObject bizObj, List<String> schemaNumbers);

    String executeSchemaNativeByList(DynamicObject bizObj, List<String> schemaNumbers);

    String executeSchemaMobile(DynamicObject bizObj, List<String> schemaNumbers, boolean isRefresh);

    String getSchemaSummary(DynamicObject bizObj, List<String> schemaNumbers);

    String executeSchemaByList(DynamicObject bizObj);

    /**
     * Courier parameters arrive as a map from String keys to CourierParam values, each holding its
     * own field map.
     */
    String executeSchemaCourier(DynamicObject bizObj, String schemaNumber, Map<String, CourierParam> courierParam);

    String executeSchemaByListExt(DynamicObject bizObj, List<String> schemaNumbers);

    String billControl(DynamicObject bizObj);

    String billControl(Object billId, String entityNumber, List<String> schemaNumbers);

    String originalExecuteSchema(DynamicObject bizObj);

    String originalExecuteSchema(DynamicObject bizObj, String schemaNumber);

    /**
     * The only method here that answers with the platform's ServiceResult wrapper, looked up by a
     * Long primary key.
     */
    ServiceResult<Object> querySchemaBasicInfo(Long pkId);

    String executeSchemaByListPageId(DynamicObject bizObj, String pageId);

    String executeSchemaCourier(DynamicObject bizObj, String schemaNumber, Map<String, CourierParam> courierParam, String pageId);

    String findMatchSchema(Object billId, String billType);

    String executeSchemaNativeByList(Object billId, String billType, List<String> schemaNumbers);

    String executeSchemaMobile(Object billId, String billType, List<String> schemaNumbers, boolean isRefresh);

    String executeSchemaByListExt(Object billId, String billType, List<String> schemaNumbers);

    String getSchemaSummary(Object billId, String billType, List<String> schemaNumbers);

    String originalExecuteSchema(Object billId, String billType);

    String executeSchemaByPageId(Object billId, String billType, String pageId);

    String executeSchema(Object billId, String billType, String schemaNumber, String pageId);

    String executeSchemaByList(Object billId, String billType, List<String> schemaNumbers, String pageId);

    String executeSchemaByListPageId(Object billId, String billType, String pageId);

    String executeSchemaCourier(Object billId, String billType, String schemaNumber, Map<String, CourierParam> courierParam, String pageId);

    String executeSchemaByList(Object billId, String billType, List<String> schemaNumbers, String pageId, Map<String, Object> extParamMap);

    String executeSchemaByPageId(Object billId, String billType, String pageId, Map<String, Object> extParamMap);

    String executeSchema(Object billId, String billType, String schemaNumber, String pageId, Map<String, Object> extParamMap);

    String renderLastResult(Object billId, String billType, String schemaNumber, String pageId, Map<String, Object> extParamMap);

    String executeSchemaNativeByList(Object billId, String billType, List<String> schemaNumbers, Map<String, Object> paramMap);

    /**
     * Batch bill control answers with a list of Strings and takes either loaded objects or
     * serialized bill keys.
     */
    List<String> batchBillControl(List<DynamicObject> list, Map<String, Object> paramMap);

    List<String> batchBillControlBySerial(List<String> bizObjKeyStrList, Map<String, Object> extParamMap);

    /**
     * Takes the bill id as a String, unlike the Object ids of the execute overloads.
     */
    String statisticMobileResult(String billId, String entityNumber, List<String> schemaNumbers, Map<String, Object> extParamMap);

    /**
     * Unlike most calls here, it returns a Map instead of a String.
     */
    Map<String, Object> workflowMobileResult(String billId, String billType, List<String> schemaNumbers, Map<String, Object> extParamMap);

    /**
     * Every input is a String, including passStatus; the boolean reports whether the save
     * succeeded.
     */
    boolean saveAdjustResult(String taskId, String highLightAttr, String passStatus, String adjustReason,String source);
}
