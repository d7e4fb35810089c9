/*
 * Collects query values column by column. A column comes into being on its first add, and columns
 * keep the order in which they first appeared.
 */
package com.wellevel.mxp.module.data.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Rows of a query kept by column: each column's values in row order.
 */
public class QueryResult {
    private final LinkedHashMap<String, ArrayList<Object>> columns = new LinkedHashMap<String, ArrayList<Object>>();

    /** Appends a value to a column. */
    public void add(String column, String value) {
        ArrayList<Object> values = columns.get(column);
        if (values == null) {
            values = new ArrayList<Object>();
            columns.put(column, values);
        }
        values.add(value);
    }

    /** The column's values in row order; empty when the column has none. */
    public ArrayList<Object> getColumn(String column) {
        ArrayList<Object> values = columns.get(column);
        // For an unknown column the empty list is new and never stored, so adding to it changes
        // nothing here; for a known column the stored list itself is returned.
        return values == null ? new ArrayList<Object>() : values;
    }
}
