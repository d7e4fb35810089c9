/*
 * Declares every operation with a default that throws UnsupportedOperationException naming the
 * method. An implementation overrides only what it supports, and a call to any other method throws
 * instead of returning false. save and load stand beside saveToFile and loadDocument with similar
 * arguments.
 */
package com.wellevel.mxp.module.xml;

/**
 * A document store that is created, saved to and loaded from a folder and file. A store refuses
 * the operations it does not offer.
 */
public interface XmlOperations {

    default boolean createDocument(String rootName) {
        throw new UnsupportedOperationException("createDocument");
    }

    default boolean saveToFile(String folderPath, String fileName) {
        throw new UnsupportedOperationException("saveToFile");
    }

    default boolean loadDocument(String filePath, String fileName, boolean fromAssets) {
        throw new UnsupportedOperationException("loadDocument");
    }

    default boolean save(String dir, String file) {
        throw new UnsupportedOperationException("save");
    }

    default boolean load(String dir, String file, boolean log) {
        throw new UnsupportedOperationException("load");
    }

    default boolean hasKey(String key) {
        throw new UnsupportedOperationException("hasKey");
    }
}
