/*
 * Turns a schema execution result, passed as a JSON string, into the form one client needs. Both
 * result converters first parse the JSON into a SchemaResult and give the converter that result
 * together with the schema it carries. The PC variant serializes the converter's map back to JSON,
 * while the JF variant returns the map as it is. The attachment variant builds a markdown string
 * from the bill id and bill type.
 */
package kd.data.idi.mservice;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.dataconverter.IDIAttachmentResultMarkdownDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultJFDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultPCDataConvert;
import kd.data.idi.engine.ExecutorHelper;
import kd.data.idi.util.IDIJSONUtils;

public class IDISchemaResultConvertServiceImpl implements IDISchemaResultConvertService {

	private static final Log logger = LogFactory.getLog(IDISchemaResultConvertServiceImpl.class);

	@Override
	public String pcDataConvert(String schemaResultStr) {
		logger.info("IDISchemaResultConvertServiceImpl.pcDataConvert(String schemaResultStr). param:%s",
				schemaResultStr);
		String result = null;
		// Null or empty input skips parsing entirely, so the method logs and returns null rather
		// than an empty JSON object.
		if (StringUtils.isNotEmpty(schemaResultStr)) {
			SchemaResult sr = IDIJSONUtils.cast(schemaResultStr, SchemaResult.class);
			IDISchemaResultPCDataConvert converter = new IDISchemaResultPCDataConvert();
			// The schema comes from the parsed result itself, so the JSON must contain its schema
			// for the converter to work from.
			Map<String, Object> resultMap = converter.convertObject(sr, sr.getSchema());
			result = IDIJSONUtils.toJsonString(resultMap);
		}
		logger.info("IDISchemaResultConvertServiceImpl.pcDataConvert(String schemaResultStr). result:%s", result);
		return result;
	}

	@Override
	public Map<String, Object> jfhtDataConvert(String schemaResultStr) {
		logger.info("IDISchemaResultConvertServiceImpl.jfhtDataConvert(String schemaResultStr). param:%s",
				schemaResultStr);
		Map<String, Object> result = null;
		// Same empty-input rule as the PC variant: nothing is parsed and null is returned.
		if (StringUtils.isNotEmpty(schemaResultStr)) {
			SchemaResult sr = IDIJSONUtils.cast(schemaResultStr, SchemaResult.class);
			IDISchemaResultJFDataConvert jfDataConvert = new IDISchemaResultJFDataConvert();
			result = jfDataConvert.convertObject(sr, sr.getSchema());
		}
		logger.info("IDISchemaResultConvertServiceImpl.jfhtDataConvert(String schemaResultStr). result:%s", result);
		return result;
	}

	@Override
	public String workflowMobileAttachment(String billId, String billType, Map<String, Object> extParamMap) {
		IDIAttachmentResultMarkdownDataConvert convert = new IDIAttachmentResultMarkdownDataConvert();
		// The string bill id goes through ExecutorHelper.castId together with its bill type before
		// the converter looks up attachment results.
		return convert.convertObject(ExecutorHelper.castId(billType, billId), billType);
	}

}
