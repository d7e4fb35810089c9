/*
 * Finds a byte or a byte sequence inside a byte array, the sequence search using a
 * Knuth-Morris-Pratt failure table so the input is scanned once without backing up. Separately,
 * instances hold a text with start and end positions, set by the constructor or setters and not
 * checked.
 */
package com.wellevel.mxp.module.comm.engine.search;

public class ByteSearch {

    private static String NOT_EQUAL = "!=";
    private static int MIN_SENTINEL = -100000000;
    private static String TYPE_INT = "int";
    private static String TYPE_FLOAT = "float";
    private static String TYPE_DOUBLE = "double";
    private static String TYPE_CHAR = "char";
    private static String TYPE_BYTE_ARRAY = "byte[]";
    private static String TYPE_DATA_ARRAY = "data[]";
    private static String TYPE_HEX_STRING = "hexString";

    private static String ENCODING_UTF8 = "UTF-8";
    private static String ENCODING_ASCII = "ASCII";

    private static String ACTION_SAVE = "save";
    private static String ACTION_FETCH = "fetch";
    private static String ACTION_UNZIP = "unzip";
    private static String ACTION_PLUGIN = "plugin";

    private static String OP_ADD = "+";
    private static String OP_SUB = "-";
    private static String OP_MUL = "*";
    private static String OP_DIV = "/";
    private static String OP_OR = "|";
    private static String OP_AND = "&";
    private static String OP_SHL = "<<";
    private static String OP_SHR = ">>";
    private static String OP_EQ = "==";
    private static String OP_GT = ">";
    private static String OP_LT = "<";
    private static String OP_GE = ">=";
    private static String OP_LE = "<=";

    private String text;
    private int start;
    private int end;

    public ByteSearch() {
    }

    /**
     * Returns the first index below both bytes.length and max that holds value, else -1; a max of
     * 0 or less always gives -1.
     */
    public static int indexOfByte(byte[] bytes, final byte value, int max) {
        int idx = 0;
        for (; idx < bytes.length && idx < max; idx++) {
            if(value == bytes[idx])
                return idx;
        }
        return -1;
    }

    /**
     * Helper to build failure table.
     */
    private static int[] buildFailureTable(byte[] substr) {
        // failureTable[j] is the length of the longest proper prefix of substr that is also a
        // suffix of substr[0..j], e.g. "ABAB" gives [0, 0, 1, 2]; on a mismatch, i falls back
        // through earlier entries instead of restarting at 0.
        int[] failureTable = new int[substr.length];

        int i = 0;
        int j = 1;

        while(j < substr.length) {
            while(i > 0 && substr[i] != substr[j]) {
                i = failureTable[i-1];
            }
            if(substr[i] == substr[j]) {
                i++;
            }
            failureTable[j] = i;
            j++;
        }

        return failureTable;
    }

    /**
     * Find index of substr in s, starting the search at fromIndex.
     * Essentially does a String.indexOf.
     *
     * @param s -- to be searched.
     * @param substr -- sequence to be found.
     * @param fromIndex -- index in s where the search starts.
     * @return index where substr start in s. Or -1.
     */
    public static int indexOfBytes(byte[] s, byte[] substr, int fromIndex) {
        // Derive the failure table from substr
        int[] failureTable = buildFailureTable(substr);

        if(s.length == 0)
            return -1;

        // Pointers
        int i = fromIndex;
        int j = 0;

        // i only moves forward; on a mismatch j drops to failureTable[j-1], reusing the matched
        // prefix. Example: "ABAB" in "AABAB" from 0: the second 'A' resets j to 0 and then matches
        // again, j reaches 4 at i = 4, and the result is 4 - 4 + 1 = 1.
        while(i < s.length) {
            while(j > 0 && substr[j] != s[i]) {
                j = failureTable[j-1];
            }
            if(substr[j] == s[i]) {
                j++;
            }

            // Only the first match at or after fromIndex is returned; a fromIndex at or beyond
            // s.length gives -1.
            if(j == substr.length)
                return (i - substr.length) + 1;
            i++;
        }
        return -1;
    }

    /**
     * Stores the three values as given; start and end are not checked against the text's length.
     */
    public ByteSearch(String text, int start, int end) {
        super();
        this.text = text;
        this.start = start;
        this.end = end;
    }

    public String getText() {
        return text;
    }
    /**
     * @param text the text to set
     */
    public void setText(String text) {
        this.text = text;
    }


    public int getStart() {
        return start;
    }
    /**
     * @param start the start to set
     */
    public void setStart(int start) {
        this.start = start;
    }


    public int getEnd() {
        return end;
    }
    /**
     * @param end the end to set
     */
    public void setEnd(int end) {
        this.end = end;
    }
}
