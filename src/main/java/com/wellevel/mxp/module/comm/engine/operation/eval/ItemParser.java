/*
 * Turns one frame into a JSON message. The selector picks an item group, and each item in it cuts
 * its field from the frame and runs the field through its operation (ResultParser.transform). An
 * item with a key saves the field in ResourceRegistry, and an item with a name puts the decoded
 * value in the message. Items run in list order, so an item whose length names a key can use a
 * value saved by an earlier item of the same group or by an earlier frame.
 */
package com.wellevel.mxp.module.comm.engine.operation.eval;

import com.wellevel.mxp.module.comm.engine.operation.AppIntentLauncher;
import com.wellevel.mxp.module.comm.engine.operation.Request;
import com.wellevel.mxp.module.comm.engine.store.Payload;
import com.wellevel.mxp.module.comm.engine.store.ResourceRegistry;
import com.wellevel.mxp.module.comm.engine.util.ByteCodec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.DataFormatException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decodes a frame by a selector: when its condition holds (or it has none), the item group at its
 * select index gives the fields of the message.
 */
public final class ItemParser {
    private static ItemParser instance = new ItemParser();

    private ItemParser() {
    }

    public static ItemParser getInstance() {
        return instance;
    }

    public JSONObject resolve(AppIntentLauncher selector, ArrayList<ArrayList<Request>> itemGroups, byte[] bytes)
            throws JSONException, DataFormatException, IOException {
        // Null means no message: no bytes, a select index past the last group (index 2 with two
        // groups), or a condition that is false for these bytes.
        if (bytes == null || selector.getFlags() >= itemGroups.size()
                || (selector.getRecord() != null && !ConditionEvaluator.getInstance().evaluate(selector.getRecord(), bytes))) {
            return null;
        }
        ResourceRegistry registry = ResourceRegistry.getInstance();
        JSONObject message = new JSONObject();
        for (Request item : itemGroups.get(selector.getFlags())) {
            // A field runs from its offset for its length, or to the end of the frame.
            Object length = item.getBody();
            if (length instanceof String) {
                length = ResourceRegistry.resolve((Payload) registry.get((String) length));
            }
            // Example: offset 4 and length 2 cut bytes 4 and 5. A length that is not an Integer,
            // such as an absent one, takes the field to the end of the frame. An end past the
            // frame pads the field with zero bytes, as copyOfRange does.
            int end = length instanceof Integer ? item.getDepth() + (Integer) length : bytes.length;
            byte[] field = ResultParser.getInstance().transform(item, Arrays.copyOfRange(bytes, item.getDepth(), end));
            if (item.getScheme() != null) {
                registry.put(item.getScheme(), new Payload(field, item.getScheme(), item.getUrl(), item.getMimeType()));
            }
            if (item.getTitle() != null) {
                // Type "string" decodes with the item's charset; every other type goes to
                // ByteCodec.decode.
                message.put(item.getTitle(), "string".equals(item.getUrl())
                        ? new String(field, item.getMimeType()) : ByteCodec.decode(field, item.getUrl()));
            }
        }
        return message;
    }
}
