/*
 * Turns a JSON condition into a Record and tests that Record against a byte packet and the values
 * held in ResourceRegistry. parse maps operator, leftOperand, rightOperand and class.android to
 * the Record's key, value, meta and label, gathers every other key into extra, and sends object
 * operands through SubExpressionParser. evaluate then resolves each side to a concrete value,
 * which is a registry entry, a literal or a string cut from packet bytes, and compares the two
 * with one of six operators. A side it cannot resolve, or a pairing of types it does not handle,
 * yields false.
 */
package com.wellevel.mxp.module.comm.engine.operation.eval;

import com.wellevel.mxp.module.comm.engine.operation.Record;
import com.wellevel.mxp.module.comm.engine.operation.Request;
import com.wellevel.mxp.module.comm.engine.store.Payload;
import com.wellevel.mxp.module.comm.engine.store.ResourceRegistry;

import java.io.IOException;
import java.util.Iterator;
import java.util.zip.DataFormatException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class of ConditionEvaluator.
 *
 */
public final class ConditionEvaluator {
    /**
     * Created when the class loads; the constructor is private, so getInstance always returns this
     * one object.
     */
    private static ConditionEvaluator instance = new ConditionEvaluator();
    private String operatorKey;
    private String androidKey;
    private String classKey;
    private String leftOperandKey;
    private String rightOperandKey;

    /**
     * Is a method that gives Instance.
     * @return the instance
     */
    public static ConditionEvaluator getInstance() {
        return instance;
    }

    private ConditionEvaluator() {
    }

    /**
     * Is a method that generates a rule by parsing a JSON object.
     * @param json
     * @return Record
     * @throws JSONException
     */
    public static Record parse(JSONObject json) throws JSONException {
        SubExpressionParser parser = SubExpressionParser.getInstance();

        // A null object gives a null Record, not an empty one.
        if (json == null) {
            return null;
        }
        String label = null;
        JSONObject extra = null;

        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Keys outside the five reserved names are copied unchanged into extra, which stays
            // null when there are none. A top-level "android" key is left out here and is not read
            // below; only the one nested under "class" becomes the label.
            if (!key.equals("operator") && !key.equals("android") && !key.equals("class") && !key.equals("leftOperand") && !key.equals("rightOperand")) {
                if (extra == null) {
                    extra = new JSONObject();
                }
                extra.put(key, json.get(key));
            }
        }
        // 1. operator
        String key = null;
        if (json.has("operator")) {
            key = json.getString("operator");
        }
        // 2. leftOperand
        Object value = null;
        if (json.has("leftOperand")) {
            Object left = json.get("leftOperand");
            // An object operand is handed to SubExpressionParser; a string, number or other value
            // is kept as it is, so evaluate later sees either a parsed operand or a raw JSON
            // value.
            if (left instanceof JSONObject) {
                value = parser.parseOperand((JSONObject) left);
            } else {
                value = left;
            }
        }

        // 3 rightOperand
        Object meta = null;
        if (json.has("rightOperand")) {
            Object right = json.get("rightOperand");
            if (right instanceof JSONObject) {
                meta = parser.parseOperand((JSONObject) right);
            } else {
                meta = right;
            }
        }

        // 4 class
        if (json.has("class")) {
            // A "class" value that is not an object makes getJSONObject throw JSONException out of
            // parse.
            JSONObject classObject = json.getJSONObject("class");
            if (classObject.has("android")) {
                label = classObject.getString("android");
            }
        }

        // Parts missing from the JSON are passed to the builder as null.
        return new Record.RecordBuilder()
                .key(key)
                .value(value)
                .meta(meta)
                .label(label)
                .extra(extra)
                .build();
    }

    /**
     * Is a method for condition evaluation.
     * @param ruleItem
     * @param packet
     * @return boolean
     * @throws DataFormatException
     * @throws IOException
     */
    public final boolean evaluate(Record ruleItem, byte[] packet) throws DataFormatException, IOException {
        // Check the rule.
        String operator = ruleItem.getKey();
        Object left = ruleItem.getValue();
        Object right = ruleItem.getMeta();
        ResourceRegistry registry = ResourceRegistry.getInstance();
        // A Record missing its operator or either operand is false before any registry lookup.
        if (left == null || right == null || operator == null) {
            return false;
        }
        Payload leftPayload = null;
        // A string operand names a registry entry; when one is found it is replaced by the
        // resolved value, otherwise the string itself is compared as a literal. For example "5"
        // with no entry stays the String "5" and can never match an Integer.
        if(left instanceof String) {
            leftPayload = (Payload) registry.lookup((String) left);
            if (leftPayload != null) {
                left = ResourceRegistry.resolve(leftPayload);
            }
        } else if (left instanceof Request) {
            Request requestOperand = (Request) left;
            String collectName = requestOperand.getTitle();
            int offset = requestOperand.getDepth();
            // A title that names a registry payload replaces packet with that payload's data;
            // depth gives the start offset within it.
            if (collectName != null && (Payload) registry.lookup(collectName) != null) {
                packet = ((Payload) registry.lookup(collectName)).getData();
            }
            if (packet == null) {
                //Packet data null check
                return false;
            }

            Payload lengthPayload = null;
            // The body gives the byte count, either an Integer or the name of a registry entry
            // whose resolved value must be an Integer; anything else makes the condition false.
            Object length = requestOperand.getBody();
            if (length instanceof String) {
                lengthPayload = (Payload) registry.lookup((String) length);
                length = ResourceRegistry.resolve(lengthPayload);
            }
            if (length != null && length instanceof Integer) {
                // offset + length must fit inside packet, or arraycopy throws
                // IndexOutOfBoundsException. With offset 4 and length 3, bytes 4 to 6 are decoded
                // with getMimeType as the charset name; an unknown name throws
                // UnsupportedEncodingException, which is the declared IOException. A Request
                // operand therefore always becomes a String.
                byte[] subPacket = new byte[(Integer)length];
                System.arraycopy(packet, offset, subPacket, 0, (Integer)length);
                left = new String(subPacket, requestOperand.getMimeType());
            } else {
                return false;
            }
        } else {
            // Operands other than String or Request, such as an Integer kept raw by parse, end
            // evaluation with false.
            return false;
        }

        if(right instanceof String) {
            // Same resolution as the left side: a matching registry entry replaces the name,
            // otherwise the string stays a literal.
            leftPayload = (Payload) registry.lookup((String) right);
            if (leftPayload != null) {
                right = ResourceRegistry.resolve(leftPayload);
            }
        } else if (right instanceof Request) {
            Request requestOperand = (Request) right;
            String collectName = requestOperand.getTitle();
            int offset = requestOperand.getDepth();
            // packet may already hold the payload data chosen for the left operand, because that
            // assignment replaced the parameter; a right operand whose title finds no entry reads
            // from that data.
            if (collectName != null && (Payload) registry.lookup(collectName) != null) {
                packet = ((Payload) registry.lookup(collectName)).getData();
            }
            if (packet == null) {
                //Packet data null check
                return false;
            }

            Payload lengthPayload = null;
            Object length = requestOperand.getBody();
            if (length instanceof String) {
                lengthPayload = (Payload) registry.lookup((String) length);
                length = ResourceRegistry.resolve(lengthPayload);
            }
            // As on the left, the length must resolve to an Integer and the decoded bytes become a
            // String.
            if (length != null && length instanceof Integer) {
                byte[] subPacket = new byte[(Integer)length];

                System.arraycopy(packet, offset, subPacket, 0, (Integer)length);
                right = new String(subPacket, requestOperand.getMimeType());
            } else {
                return false;
            }
        } else {
            return false;
        }

        // Integers compare numerically and Strings through String.compareTo, one character at a
        // time, so "10" < "9" is true for Strings. >= and <= accept only Integer pairs, and mixed
        // types or an unknown operator fall through to false.
        if (operator.equals("==")) {
            if (left instanceof Integer && right instanceof Integer) {
                return equalsInt((Integer) left, (Integer) right);
            } else if (left instanceof String && right instanceof String) {
                return equalsStr((String) left, (String) right);
            }
        } else if (operator.equals(">")) {
            if (left instanceof Integer && right instanceof Integer) {
                return greaterInt((Integer) left, (Integer) right);
            } else if (left instanceof String && right instanceof String) {
                return greaterStr((String) left, (String) right);
            }
        } else if (operator.equals("<")) {
            if (left instanceof Integer && right instanceof Integer) {
                return lessInt((Integer) left, (Integer) right);
            } else if (left instanceof String && right instanceof String) {
                return lessStr((String) left, (String) right);
            }
        } else if (operator.equals(">=")) {
            if (left instanceof Integer && right instanceof Integer) {
                return greaterOrEqualInt((Integer) left, (Integer) right);
            }
        } else if (operator.equals("<=")) {
            if (left instanceof Integer && right instanceof Integer) {
                return lessOrEqualInt((Integer) left, (Integer) right);
            }
        } else if (operator.equals("!=")) {
            if (left instanceof Integer && right instanceof Integer) {
                return notEqualsInt((Integer) left, (Integer) right);
            } else if (left instanceof String && right instanceof String) {
                return notEqualsStr((String) left, (String) right);
            }
        }

        return false;
    }

    /**
     * Compares two operands with the given operator.
     * @param operator
     * @param left
     * @param right
     */
    private boolean compareValues(String operator, Object left, Object right){
        // Same operator table as the end of evaluate, applied to operands that are already
        // resolved.
        if (operator.equals("==")) {
            if (left instanceof Integer && right instanceof Integer) {
                return equalsInt((Integer) left, (Integer) right);
            } else if (left instanceof String && right instanceof String) {
                return equalsStr((String) left, (String) right);
            }
        } else if (operator.equals(">")) {
            if (left instanceof Integer && right instanceof Integer) {
                return greaterInt((Integer) left, (Integer) right);
            } else if (left instanceof String && right instanceof String) {
                return greaterStr((String) left, (String) right);
            }
        } else if (operator.equals("<")) {
            if (left instanceof Integer && right instanceof Integer) {
                return lessInt((Integer) left, (Integer) right);
            } else if (left instanceof String && right instanceof String) {
                return lessStr((String) left, (String) right);
            }
        } else if (operator.equals(">=")) {
            if (left instanceof Integer && right instanceof Integer) {
                return greaterOrEqualInt((Integer) left, (Integer) right);
            }
        } else if (operator.equals("<=")) {
            if (left instanceof Integer && right instanceof Integer) {
                return lessOrEqualInt((Integer) left, (Integer) right);
            }
        } else if (operator.equals("!=")) {
            if (left instanceof Integer && right instanceof Integer) {
                return notEqualsInt((Integer) left, (Integer) right);
            } else if (left instanceof String && right instanceof String) {
                return notEqualsStr((String) left, (String) right);
            }
        }

        return false;
    }

    /**
     * Is a method that returns a boolean value, checking if strings are equal.
     * @param left
     * @param right
     * @return boolean
     */
    private static boolean equalsStr(String left, String right) {
        return left.equals(right);
    }

    /**
     * Is a method that returns a boolean value indicating whether strings are not equal to each other.
     * @param left
     * @param right
     * @return boolean
     */
    private static boolean notEqualsStr(String left, String right) {
        return !left.equals(right);
    }

    /**
     * Is a method that returns a boolean value indicating whether one string is greater than another.
     * @param left
     * @param right
     * @return boolean
     */
    private static boolean greaterStr(String left, String right) {
        // "b" against "a" is true, and a string that starts with a shorter one, such as "ab"
        // against "a", also counts as greater.
        return left.compareTo(right) > 0;
    }

    /**
     * Is a method that returns a boolean value indicating whether one string is less than another.
     * @param left
     * @param right
     * @return boolean
     */
    private static boolean lessStr(String left, String right) {
        return left.compareTo(right) < 0;
    }

    /**
     * Is a method that returns a boolean value whether the designated integer is the same.
     * @param left
     * @param right
     * @return boolean
     */
    private static boolean equalsInt(int left, int right) {
        // Callers pass Integer objects that are unboxed on the way in, so equality here is by
        // value and not by object identity.
        return left == right;
    }

    /**
     * Is a method that returns a boolean value indicating whether the designated integer is not the same.
     * @param left
     * @param right
     * @return
     */
    private static boolean notEqualsInt(int left, int right) {
        return left != right;
    }

    /**
     * Is a method that returns a boolean value indicating whether the specified integer is greater than the other.
     * @param left
     * @param right
     * @return
     */
    private static boolean greaterInt(int left, int right) {
        return left > right;
    }

    /**
     * Is a method that returns a Boolean value indicating whether the designated integer is less than the other.
     * @param left
     * @param right
     * @return
     */
    private static boolean lessInt(int left, int right) {
        return left < right;
    }

    /**
     * Is a method that returns a Boolean value indicating whether the designated integer is greater than or equal to the other.
     * @param left
     * @param right
     * @return
     */
    private static boolean greaterOrEqualInt(int left, int right) {
        return left >= right;
    }

    /**
     * Is a method that returns a Boolean value indicating whether the specified integer is less than or equal to the other.
     * @param left
     * @param right
     * @return
     */
    private static boolean lessOrEqualInt(int left, int right) {
        return left <= right;
    }
}
