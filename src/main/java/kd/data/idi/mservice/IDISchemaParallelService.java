/*
 * Declares the parallel service contract. Most execute and query calls take the bill either as a
 * loaded object or as an id with its bill type, plus a page id, and all calls return a String. The
 * overloads differ in how schemas are chosen (none given, one number, or a list of numbers) and in
 * an optional extra-parameter map. queryNotPassSchemaResult instead looks results up by scene and
 * task id.
 */
package kd.data.idi.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 并行方案执行及结果查询服务。
 */
public interface IDISchemaParallelService {

    String executeSchema(DynamicObject bizObj, String pageId);

    String executeSchema(DynamicObject bizObj, String schemaNumber, String pageId);

    String executeSchemaByList(DynamicObject bizObj, List<String> schemaNumbers, String pageId);

    String querySchemaResult(DynamicObject bizObj, String pageId);

    String executeSchemaByBillId(Object billId, String billType, String pageId);

    String executeSchema(Object billId, String billType, String schemaNumber, String pageId);

    String executeSchemaByList(Object billId, String billType, List<String> schemaNumbers, String pageId);

    String querySchemaResult(Object billId, String billType, String pageId);

    String executeSchemaByList(Object billId, String billType, List<String> schemaNumbers, String pageId, Map<String, Object> extParamMap);

    String executeSchemaByBillId(Object billId, String billType, String pageId, Map<String, Object> extParamMap);

    String executeSchema(Object billId, String billType, String schemaNumber, String pageId, Map<String, Object> extParamMap);

    String querySchemaResult(Object billId, String billType, String pageId, Map<String, Object> extParamMap);

    String queryNotPassSchemaResult(String scene, String taskId);
}
