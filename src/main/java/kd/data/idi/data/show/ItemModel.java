/*
 * Base for mobile card items; it carries an optional style map.
 */
package kd.data.idi.data.show;

import java.util.Map;

/**
 * 移动端卡片中的一项及其样式。
 */
public class ItemModel {
    /**
     * Null unless set; the mobile view sets a single "color" entry.
     */
    private Map<String, Object> itemStyle;

    public Map<String, Object> getItemStyle() {
        return itemStyle;
    }

    public void setItemStyle(Map<String, Object> itemStyle) {
        this.itemStyle = itemStyle;
    }
}
