/*
 * Holds one item's caller-supplied field values, stored by reference as given.
 */
package kd.data.idi.engine.courier.service;

import java.util.Map;

/**
 * 信使参数：调用方按检查项传入的字段值，执行时先于单据字段取值。
 */
public class CourierParam {
    private Map<String, Object> params;

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
