/*
 * Holds the last frame size in one static int that every parser and receiver in the process
 * shares; it keeps its value until the next setOffset.
 */
package com.wellevel.mxp.module.comm.engine.operation.eval;

/**
 * The length of the frame that {@link MessageParser#applyRule} last cut: the bytes that the
 * receiver removes from its buffer once the frame is handled.
 */
public final class FrameHeader {
    public static int HEADER_SIZE = 0;

    private FrameHeader() {
    }

    public static void setOffset(int offset) {
        HEADER_SIZE = offset;
    }
}
