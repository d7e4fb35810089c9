/*
 * Bundles the settings for one barcode scan: an integer type, a mode string, header and footer
 * messages, content frame settings, and flags for clipboard and thumbnail use. The nested
 * MessageProperty and ContentProperty types are Serializable as well, so the whole object tree can
 * be serialized in one piece. Every value is supplied through the single constructor and read back
 * through getters.
 */
package com.wellevel.mxp.module.barcode.bridge.model;

import java.io.Serializable;

public class ScanProperty implements Serializable {
    private static final long serialVersionUID = 94011L;

    MessageProperty header = null;
    MessageProperty footer = null;
    ContentProperty content = null;

    int type;
    String mode;
    boolean useClipboard = false;
    boolean useThumbnail = true;

    /**
     * Every field is assigned from an argument, so the initial values on the fields are replaced;
     * the three object arguments are stored as given, null included.
     */
    public ScanProperty(int type, String mode, MessageProperty header, MessageProperty footer, ContentProperty content, boolean useClipboard, boolean useThumbnail) {
        super();

        this.type = type;
        this.mode = mode;
        this.header = header;
        this.footer = footer;
        this.content = content;
        this.useClipboard = useClipboard;
        this.useThumbnail = useThumbnail;
    }

    public boolean isUseThumbnail() {
        return useThumbnail;
    }

    public boolean isUseClipboard() {
        return useClipboard;
    }

    public int getType() {
        return type;
    }

    public String getMode() {
        return mode;
    }

    public MessageProperty getHeader() {
        return header;
    }

    public MessageProperty getFooter() {
        return footer;
    }

    public ContentProperty getContent() {
        return content;
    }
}
