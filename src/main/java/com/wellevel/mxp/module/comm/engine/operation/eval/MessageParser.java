/*
 * Cuts whole frames off the front of a receive buffer. parse turns the frame rule into a
 * SecurityRule whose level is the header size and whose item is the length field. applyRule checks
 * the buffer against that rule and, once a frame is complete, records its size in FrameHeader so
 * the caller can drop those bytes.
 */
package com.wellevel.mxp.module.comm.engine.operation.eval;

import com.wellevel.mxp.module.comm.engine.operation.Request;
import com.wellevel.mxp.module.comm.engine.operation.SecurityRule;
import com.wellevel.mxp.module.comm.engine.store.Payload;
import com.wellevel.mxp.module.comm.engine.store.ResourceRegistry;
import com.wellevel.mxp.module.comm.engine.util.ByteCodec;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a frame rule and cuts frames by it. The code shows no keys for a frame: "header" is the
 * count of bytes before the body, and "length" the item (offset, length, key) in the header that
 * holds the body's length, big-endian; with no "length" a frame is the header alone.
 */
public final class MessageParser {
    private static MessageParser instance = new MessageParser();

    private MessageParser() {
    }

    public static MessageParser getInstance() {
        return instance;
    }

    public SecurityRule parse(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        // getInt makes "header" required: a rule without it throws JSONException.
        return new SecurityRule.Builder()
                .setLevel(json.getInt("header"))
                .setItem(json.has("length") ? ResultParser.getInstance().parse(json.getJSONObject("length")) : null)
                .build();
    }

    /**
     * The first frame in buffer, header included, or null until all its bytes are there. Sets
     * {@link FrameHeader} to the frame's size.
     */
    public byte[] applyRule(SecurityRule rule, byte[] buffer) {
        if (buffer == null || buffer.length < rule.getLevel()) {
            return null;
        }
        int size = rule.getLevel();
        Request lengthItem = rule.getItem();
        if (lengthItem != null) {
            // Here the length item's own "length" must be an Integer, unlike in ItemParser. The
            // field is read before the body length is known, so it has to lie within the bytes
            // already checked.
            byte[] field = Arrays.copyOfRange(buffer, lengthItem.getDepth(), lengthItem.getDepth() + (Integer) lengthItem.getBody());
            if (lengthItem.getScheme() != null) {
                ResourceRegistry.getInstance().put(lengthItem.getScheme(), new Payload(field, lengthItem.getScheme(), "int", null));
            }
            // Example: header 4 and a 2-byte length field 00 0A give a frame of 4 + 10 = 14 bytes;
            // with 12 bytes in the buffer the result is null.
            size += (Integer) ByteCodec.decode(field, "int");
        }
        if (buffer.length < size) {
            return null;
        }
        // FrameHeader changes only when a whole frame is returned, never on a null result.
        FrameHeader.setOffset(size);
        return Arrays.copyOf(buffer, size);
    }
}
