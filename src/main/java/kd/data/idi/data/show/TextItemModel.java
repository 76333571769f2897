/*
 * A mobile card item that displays one fixed text.
 */
package kd.data.idi.data.show;

/**
 * 移动端卡片中的文本项。
 */
public class TextItemModel extends ItemModel {
    private String content;

    public TextItemModel(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
