/*
 * Holds a frame color string and a frame type string, both set through the only constructor and
 * read back by getters; ScanProperty carries one as its content settings.
 */
package com.wellevel.mxp.module.barcode.bridge.model;

import java.io.Serializable;

public class ContentProperty implements Serializable {
    private static final long serialVersionUID = 94013L;

    String frameColor = "#ff000000";
    String frameType = "corss";

    public ContentProperty(String color, String type) {
        this.frameColor = color;
        this.frameType = type;
    }

    public String getFrameColor() {
        return frameColor;
    }

    public String getFrameType() {
        return frameType;
    }
}
