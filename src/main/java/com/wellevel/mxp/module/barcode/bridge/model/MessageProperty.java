/*
 * Holds one text message with its size, color string and margin, set through the constructor and
 * read through getters; ScanProperty holds one each as its header and footer.
 */
package com.wellevel.mxp.module.barcode.bridge.model;

import java.io.Serializable;

public class MessageProperty implements Serializable {
    private static final long serialVersionUID = 94012L;

    String text = null;
    String color = "#000000";
    int size = 2;
    int margin = 10;

    /**
     * The arguments run text, size, color, margin, which is not the field order, so callers must
     * pass size before color.
     */
    public MessageProperty(String text, int size, String color, int margin) {
        this.text = text;
        this.size = size;
        this.color = color;
        this.margin = margin;
    }

    public int getMargin() {
        return margin;
    }

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }

    public int getSize() {
        return size;
    }
}
