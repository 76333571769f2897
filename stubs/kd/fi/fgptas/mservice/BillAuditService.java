package kd.fi.fgptas.mservice;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDException;

/**
 * Stand-in of the pre-audit engine, which is another application: it takes a request that names
 * the bill and answers with the request it accepted.
 */
public class BillAuditService {

    public Map<String, Object> preProcess(String json) {
        Map<String, Object> request = JSON.parseObject(json);
        if (request.get("entityNumber") == null || request.get("entityId") == null) {
            throw new KDException("preProcess: entityNumber and entityId are required");
        }
        return request;
    }
}
