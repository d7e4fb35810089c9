/*
 * Builds a Request from an item's JSON and runs the item's operation on bytes. Both the parse and
 * the transform go through OperationEntityHandler, so an item's operation is whatever that handler
 * reads from the same JSON object.
 */
package com.wellevel.mxp.module.comm.engine.operation.eval;

import com.wellevel.mxp.module.comm.engine.operation.Request;

import java.io.IOException;
import java.util.zip.DataFormatException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a socket item (a field of a decoded message, an operand, or a step of a condition group)
 * and applies its operation. The code shows none of these keys, so they take the names that the
 * callers give the values: "name" (ConditionEvaluator's collectName, and the field's name in the
 * decoded JSON), "offset", "length" (a number or a saved value's key), "type" (see
 * ByteCodec.decode), "charset" (the callers read it as the string charset), "key" (the registry
 * key the value is saved under or read from) and "command"/"condition" (the operation).
 */
public final class ResultParser {
    private static ResultParser instance = new ResultParser();

    private ResultParser() {
    }

    public static ResultParser getInstance() {
        return instance;
    }

    public Request parse(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        // Absent keys give a null name and key, offset 0 and a null length. opt keeps the length
        // as the JSON gives it, a number or a String key, which ItemParser tells apart.
        Request.RequestBuilder builder = new Request.RequestBuilder()
                .title(json.optString("name", null))
                .depth(json.optInt("offset", 0))
                .body(json.opt("length"))
                .scheme(json.optString("key", null))
                .cipher(OperationEntityHandler.getInstance().parseOperation(json));
        // type and charset are set only when present; otherwise the builder's defaults stand.
        if (json.has("type")) {
            builder.url(json.getString("type"));
        }
        if (json.has("charset")) {
            builder.mimeType(json.getString("charset"));
        }
        return builder.build();
    }

    public byte[] transform(Request item, byte[] bytes) throws DataFormatException, IOException, JSONException {
        // The field's bytes go straight to the handler together with the operation parsed for this
        // item.
        return OperationEntityHandler.getInstance().apply(item.getCipher(), bytes);
    }
}
