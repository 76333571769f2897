/*
 * Declares conversions of a schema-result string into a PC string view or a map, and a workflow
 * mobile attachment lookup by bill id and type.
 */
package kd.data.idi.mservice;

import java.util.Map;

/**
 * 方案结果转换服务。
 */
public interface IDISchemaResultConvertService {

    String pcDataConvert(String schemaResultStr);

    Map<String, Object> jfhtDataConvert(String schemaResultStr);

    String workflowMobileAttachment(String billId, String billType, Map<String, Object> extParamMap);
}
