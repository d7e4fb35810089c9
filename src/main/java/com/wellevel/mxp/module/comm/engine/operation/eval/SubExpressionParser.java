/*
 * Parses an operand by handing its JSON to ResultParser.parse, so an operand is a Request and a
 * null object gives null; the Object return type hides this.
 */
package com.wellevel.mxp.module.comm.engine.operation.eval;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses an operand object of a rule: the same keys as an item (see {@link ResultParser}).
 */
public final class SubExpressionParser {
    private static SubExpressionParser instance = new SubExpressionParser();

    private SubExpressionParser() {
    }

    public static SubExpressionParser getInstance() {
        return instance;
    }

    public Object parseOperand(JSONObject json) throws JSONException {
        return ResultParser.getInstance().parse(json);
    }
}
