/*
 * Carries a block of bytes with a name, type and extra string plus a list of tags, read and set
 * through plain getters and setters.
 */
package com.wellevel.mxp.module.comm.engine.store;

import java.util.ArrayList;

public final class Payload {

    /**
     * These four fields have package access, so classes in this package can read and change them
     * without the setters.
     */
    byte data[] = null;
    String name = null;
    String type = null;
    String extra = null;
    /**
     * Starts as an empty list, so getTags is non-null unless setTags(null) is called.
     */
    private ArrayList<String> tags = new ArrayList<String>();
    private Object attachment = null;


    public Payload() {
    }


    private Payload(byte[] data) {
        this.data = data;
    }


    public Payload(byte[] data, String name, String type, String extra) {
        this.data = data;
        this.name = name;
        this.type = type;
        this.extra = extra;
    }


    public final ArrayList<String> getTags() {
        return tags;
    }
    public final void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }
    public final String getType() {
        return type;
    }
    public final void setType(String type) {
        this.type = type;
    }
    public final byte[] getData() {
        return data;
    }
    /**
     * Stores the caller's array itself, so later changes to that array show through getData.
     */
    public final void setData(byte[] data) {
        this.data = data;
    }
    public final String getName() {
        return name;
    }
    public final void setName(String name) {
        this.name = name;
    }
    public final String getExtra() {
        return extra;
    }
    public final void setExtra(String extra) {
        this.extra = extra;
    }

    private Object createEmpty() {
        return null;
    }

}
