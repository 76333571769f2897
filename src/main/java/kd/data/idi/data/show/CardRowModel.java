/*
 * One row of a mobile card, holding its list of items in order.
 */
package kd.data.idi.data.show;

import java.util.List;

/**
 * 移动端卡片的一行。
 */
public class CardRowModel {
    private final List<ItemModel> mainDesc;

    /**
     * The list is stored as it is passed; the mobile view passes the score and the hint.
     */
    public CardRowModel(List<ItemModel> mainDesc) {
        this.mainDesc = mainDesc;
    }

    public List<ItemModel> getMainDesc() {
        return mainDesc;
    }
}
