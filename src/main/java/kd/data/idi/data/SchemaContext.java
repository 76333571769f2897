/*
 * Holds the bill for one schema run, fixed at construction, along with a per-item map of courier
 * parameters that is set afterwards.
 */
package kd.data.idi.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.engine.courier.service.CourierParam;

/**
 * 一次方案执行的上下文：单据及按检查项 id 传入的信使参数。
 */
public class SchemaContext {
    private final DynamicObject bill;
    private Long billId;
    /**
     * Stays null until setCourierParam is called.
     */
    private Map<String, CourierParam> courierParam;

    public SchemaContext(DynamicObject bill) {
        this.bill = bill;
    }

    public DynamicObject getBill() {
        return bill;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Map<String, CourierParam> getCourierParam() {
        return courierParam;
    }

    public void setCourierParam(Map<String, CourierParam> courierParam) {
        this.courierParam = courierParam;
    }
}
