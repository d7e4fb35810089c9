/*
 * Holds one entry as a key, a value, meta data, a label and an extra object, filled once through
 * RecordBuilder. Only value has a public setter, so the other four are fixed from outside the
 * class once built.
 */
package com.wellevel.mxp.module.comm.engine.operation;

import com.wellevel.mxp.module.xml.XmlOperations;

public class Record {

    private String key;
    private Object value;
    private Object meta;
    private String label;
    private Object extra;

    /**
     * Constructor
     *
     */
    private Record(RecordBuilder rb) {
        // Copies the builder's fields as they stand; any that were not set stay null, label
        // included.
        this.key = rb.key;
        this.value = rb.value;
        this.meta = rb.meta;
        this.label = rb.label;
        this.extra = rb.extra;
    }

    /**
     * Leaves every field null, and since only setValue is public, a Record made this way can get
     * nothing but a value from outside.
     */
    public Record() {
    }


    public final String getKey() {
        return key;
    }
    private void setKey(String key) {
        this.key = key;
    }

    public final Object getValue() {
        return value;
    }
    /**
     * The one field callers may replace after construction; the object is stored as given.
     */
    public final void setValue(Object value) {
        this.value = value;
    }

    public final Object getMeta() {
        return meta;
    }
    private void setMeta(Object meta) {
        this.meta = meta;
    }

    public final String getLabel() {
        return label;
    }
    private void setLabel(String label) {
        this.label = label;
    }

    public final Object getExtra() {
        return extra;
    }
    private void setExtra(Object extra) {
        this.extra = extra;
    }


    /**
     * Object builder
     *
     */
    public static final class RecordBuilder {

        private String key = null;
        private Object value = null;
        private Object meta = null;
        private String label;
        private Object extra = null;

        public final RecordBuilder key(String key) {
            this.key = key;
            return this;
        }

        public final RecordBuilder value(Object value) {
            this.value = value;
            return this;
        }

        public final RecordBuilder meta(Object meta) {
            this.meta = meta;
            return this;
        }

        public final RecordBuilder label(String label) {
            this.label = label;
            return this;
        }

        public final RecordBuilder extra(Object extra) {
            this.extra = extra;
            return this;
        }

        public final Record build() {
            return new Record(this);
        }
    }


    private static XmlOperations defaultSource() {
        return null;
    }

}
