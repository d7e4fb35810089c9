/*
 * Collects socket bytes in a buffer and turns them into a JSONObject, using rule lists that must
 * first be filled from server settings JSON. parseFrames, parseConditionGroups, parseSelectors and
 * parseFallbackGroups build four lists through the parser instances held in fields, and receive
 * then reads all four. receive appends each chunk to receiveBuffer, tries the frame rules in
 * order, passes the extracted bytes through the condition groups, and asks each selector in turn
 * to resolve them into JSON with help from the fallback groups. The buffer methods are
 * synchronized but the lists are not, and clear empties the four lists while leaving receiveBuffer
 * as it is.
 */
package com.wellevel.mxp.module.comm.socket.receive;

import com.wellevel.mxp.module.comm.callback.KeyValuePair.DataListener;
import com.wellevel.mxp.module.comm.engine.operation.AppIntentLauncher;
import com.wellevel.mxp.module.comm.engine.operation.Record;
import com.wellevel.mxp.module.comm.engine.operation.Request;
import com.wellevel.mxp.module.comm.engine.operation.SecurityRule;
import com.wellevel.mxp.module.comm.engine.operation.eval.ConditionEvaluator;
import com.wellevel.mxp.module.comm.engine.operation.eval.FrameHeader;
import com.wellevel.mxp.module.comm.engine.operation.eval.ItemParser;
import com.wellevel.mxp.module.comm.engine.operation.eval.MessageParser;
import com.wellevel.mxp.module.comm.engine.operation.eval.ResultParser;
import com.wellevel.mxp.module.comm.engine.util.ByteCodec;
import com.solvador.log.LogUtil;
import com.solvador.log.MxpLogger;
import com.solvador.report.MXPReportHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.DataFormatException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 서버버로 부터 데이터를 수신하고, 디코딩 및 설정하는 클래스.
 *
 */
public final class SocketReceiveManager {
    /**
     * Bytes received but not yet consumed; null means nothing is buffered. setBuffer discards
     * anything over 50000 bytes.
     */
    private byte[] receiveBuffer = null;

    /**
     * Frame rules that receive tries in list order; the first rule that yields non-empty bytes
     * without an exception decides the result of the call.
     */
    private ArrayList<SecurityRule> frames = new ArrayList<>();
    /**
     * Each inner list holds the items of one JSON sub-array; applyGroups stops at the first item
     * whose output differs from its input.
     */
    private ArrayList<ArrayList<Request>> conditionGroups = new ArrayList<>();
    /**
     * Tried in order by decode; the first selector that resolves to a non-null JSONObject wins.
     */
    private ArrayList<AppIntentLauncher> selectors = new ArrayList<>();
    /**
     * Passed as a whole to every itemParser.resolve call, not matched one-to-one with selectors.
     */
    private ArrayList<ArrayList<Request>> fallbackGroups = new ArrayList<>();

    private MessageParser messageParser = MessageParser.getInstance();
    private ItemParser itemParser = ItemParser.getInstance();
    private ResultParser resultParser = ResultParser.getInstance();

    private int unusedCount;
    private String sessionKey;

    /**
     * 서버 응답 처리를 위한 frames 객체를 반환하는 getter 메소드.
     *
     * @return {@link SecurityRule} ArrayList
     */
    public final ArrayList<SecurityRule> getFrames() {
        // Returns the live list rather than a copy, so changes made by a caller affect which rules
        // receive uses.
        return frames;
    }

    /**
     * 서버 응답 처리를 위한 conditions 객체를 반환하는 getter 메소드.
     *
     * @return {@link Request} ArrayList ArrayList
     */
	private ArrayList<ArrayList<Request>> getConditionGroups() {
		return conditionGroups;
	}

    /**
     * 서버 응답 처리를 위한 selectors 객체를 반환하는 getter 메소드.
     *
     * @return {@link AppIntentLauncher} ArrayList
     */
	private ArrayList<AppIntentLauncher> getSelectors() {
		return selectors;
	}

    /**
     * 서버 응답 처리를 위한 fallbacks 객체를 반환하는 getter 메소드.
     *
     * @return {@link Request} ArrayList ArrayList
     */
	private ArrayList<ArrayList<Request>> getFallbackGroups() {
		return fallbackGroups;
	}

    /**
     * 서버 응답 처리를 위한 객체 요소를 초기화 하는 메소드. frames, conditions, selectors, fallbacks
     */
	public final void clear() {
		// The parse methods only append, so this must be called before parsing new settings or the
		// old entries stay in front of the new ones.
		this.frames.clear();
		this.conditionGroups.clear();
		this.selectors.clear();
		this.fallbackGroups.clear();
	}

    /**
     * frames 변수의 사용 여부를 반환하는 메소드.
     *
     * @return 사용 여부
     */
    public final boolean hasFrames() {
		// True once parseFrames has added at least one rule.
		return this.frames != null && this.frames.size() > 0;
	}

    /**
     * 서버 설정값의 frames 항목을 파싱하고 frames 변수로 설정하는 메소드.
     *
     * @param jsonArray 설정값의 frames 항목
     * @return boolean
     * @throws JSONException
     */
    public final boolean parseFrames(JSONArray jsonArray) throws JSONException {
        int length = jsonArray.length();
        // Stops at the first element that parses to null and keeps the rules parsed before it; for
        // example, if element 2 of 4 gives null, only elements 0 and 1 are added. The result is
        // always true.
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            SecurityRule frame = this.parseFrame(jsonObject);
            if (null == frame) {
                break;
            }
            this.frames.add(frame);
        }
        return true;
    }

    /**
     * 처리 항목 배열값을 {@link SecurityRule} 객체로 파싱하는 메소드.
     *
     * @param jsonObject jsonObject
     * @return SecurityRule
     * @throws JSONException
     */
    private SecurityRule parseFrame(JSONObject jsonObject) throws JSONException {
        return messageParser.parse(jsonObject);
    }

    /**
     * A null item returns false at once, and groups added before it stay in the list; with three
     * groups where the second holds a null item, only the first group is kept and the failing
     * group is not added.
     */
    public final boolean parseConditionGroups(JSONArray jsonArray) throws JSONException {
        ArrayList<Request> requests;
        for (int i = 0, length = jsonArray.length(); i < length; ++i) {
            JSONArray jsonCond = jsonArray.getJSONArray(i);
            boolean ret = true;
            ArrayList<Request> al = new ArrayList<>();
            for (int j = 0, len = jsonCond.length(); j < len; ++j) {
                Request condition = parseItem(jsonCond.getJSONObject(j));
                if (null == condition) {
                    ret = false;
                    break;
                }
                al.add(condition);
            }
            requests = ret ? al : null;
            if (requests == null) {
                return false;
            }
            this.conditionGroups.add(al);
        }
        return true;
    }

    private ArrayList<Request> parseItemList(JSONArray jsonArray) throws JSONException {
        ArrayList<Request> itemList = new ArrayList<>();
        for (int i = 0, length = jsonArray.length(); i < length; ++i) {
            Request item = parseItem(jsonArray.getJSONObject(i));
            if (null == item) {
                return null;
            }
            itemList.add(item);
        }
        return itemList;
    }

    /**
     * Returns false at the first null selector, and the selectors added before it remain.
     */
    public final boolean parseSelectors(JSONArray jsonArray) throws JSONException {
        for (int i = 0, length = jsonArray.length(); i < length; ++i) {
            AppIntentLauncher selector = this.parseSelector(jsonArray.getJSONObject(i));
            if (selector == null) {
                return false;
            }
            this.selectors.add(selector);
        }
        return true;
    }

    // condition, selectIndex 항목으로 selector 객체를 생성한다.
    private AppIntentLauncher parseSelector(JSONObject jsonObject) throws JSONException {
        AppIntentLauncher selector = null;
        if (jsonObject != null) {
            Record condition = jsonObject.has("condition")
                    ? ConditionEvaluator.parse(jsonObject.getJSONObject("condition")) : null;
            // With no condition key the record is null, and with no selectIndex key the value
            // passed to flags is 0.
            int selectIndex = jsonObject.has("selectIndex") ? jsonObject.getInt("selectIndex") : 0;
            selector = new AppIntentLauncher.IntentBuilder().record(condition).flags(selectIndex).build();
        }
        return selector;
    }

    /**
     * Works like parseConditionGroups: a null item makes it return false, keeping only the groups
     * completed before the failing one.
     */
    public final boolean parseFallbackGroups(JSONArray fallbackJsonArray) throws JSONException {
        int length = fallbackJsonArray.length();
        for (int i = 0; i < length; i++) {
            JSONArray jsonArray = fallbackJsonArray.getJSONArray(i);
            boolean ret = true;
            ArrayList<Request> fallbackList = new ArrayList<>();
            for (int j = 0, len = jsonArray.length(); j < len; j++) {
                Request item = parseItem(jsonArray.getJSONObject(j));
                if (item == null) {
                    ret = false;
                    break;
                } else {
                    fallbackList.add(item);
                }
            }

            fallbackList = ret ? fallbackList : null;
            if (fallbackList == null) {
                return false;
            } else {
                this.fallbackGroups.add(fallbackList);
            }
        }
        return true;
    }

    private ArrayList<Request> parseItems(JSONArray fallbackJsonArray) throws JSONException {
        ArrayList<Request> itemList = new ArrayList<>();
        for (int i = 0, length = fallbackJsonArray.length(); i < length; i++) {
            Request item = parseItem(fallbackJsonArray.getJSONObject(i));
            if (item == null) {
                return null;
            }
            itemList.add(item);
        }
        return itemList;
    }

    private Request parseItem(JSONObject jsonObject) throws JSONException {
        // Both group parsers build their items through this single call to resultParser.
        return resultParser.parse(jsonObject);
    }

    /**
     * 수신받은 데이터를 설정하는 메소드. 소켓통신의 응답 데이터를 한번에 받지 못하는 상황에 대비하여 buffer라는 임시 공간에 데이터를 저장된다.
     *
     * @param receiveData 데이터
     */
    private synchronized void appendBuffer(byte[] receiveData) {
        // The first chunk is stored by reference, so a caller that later writes into that array
        // changes the buffer. Each later chunk is concatenated into a new array; for example, a
        // 10-byte buffer plus a 6-byte chunk gives 16 bytes, with the chunk starting at index 10.
        if (null == this.receiveBuffer) {
            this.receiveBuffer = receiveData;
        } else if ((this.receiveBuffer != null) && (this.receiveBuffer.length >= 0)) {
            byte[] buffer = new byte[this.receiveBuffer.length + receiveData.length];
            System.arraycopy(this.receiveBuffer, 0, buffer, 0, this.receiveBuffer.length);
            System.arraycopy(receiveData, 0, buffer, this.receiveBuffer.length, receiveData.length);
            this.receiveBuffer = buffer;
        }
    }

    private synchronized byte[] getBuffer() {
        return this.receiveBuffer;
    }

    /**
     * 수신받은 데이터를 설정하는 메소드.
     *
     * @param receiveData 데이터
     */
    public final synchronized void setBuffer(byte[] receiveData) {
        // Replaces the buffer rather than appending to it. A buffer longer than 50000 bytes is
        // dropped completely, for example 50001 bytes becomes null, and the next appendBuffer
        // starts over from that chunk.
        this.receiveBuffer = receiveData;
        if (this.receiveBuffer != null && this.receiveBuffer.length > 50000) {
            this.receiveBuffer = null;
        }
    }

    private byte[] applyGroups(byte[] srcBytes) throws DataFormatException, IOException, JSONException {
        // Every item transforms the original srcBytes, not the output of earlier items. Null
        // outputs are skipped, and the first output that differs from the input ends both loops.
        // With groups [[a, b], [c]], if a returns the same bytes and b returns different ones, b's
        // output is returned and c never runs. If nothing changes, srcBytes is returned unchanged.
        byte[] destBytes = srcBytes;
        for (ArrayList<Request> condList : conditionGroups) {
            for (Request item : condList) {
                byte[] tmpBytes = resultParser.transform(item, srcBytes);
                if (null == srcBytes || null == tmpBytes) {
                    continue;
                }
                if (!Arrays.equals(tmpBytes, srcBytes)) {
                    destBytes = tmpBytes;
                    break;
                }
            }
            if (!Arrays.equals(destBytes, srcBytes)) {
                break;
            }
        }
        return destBytes;
    }

    private JSONObject decode(byte[] srcBytes) throws JSONException, DataFormatException, IOException {
        // Returns null when selectors is empty or when no selector resolves the bytes.
        JSONObject jsonObject = null;
        for (AppIntentLauncher sel : selectors) {
            jsonObject = itemParser.resolve(sel, fallbackGroups, srcBytes);
            if (null != jsonObject) {
                break;
            }
        }
        return jsonObject;
    }

    /**
     * 데이터를 수신받는 메소드.
     *
     * @param receiveData 수신 데이터
     * @param listener    DataListener
     * @return JSONObject
     */
    public final JSONObject receive(byte[] receiveData, DataListener listener) {
        byte[] buffer;
        byte[] tmpBuffer;
        // Appending before reading joins this chunk to any partial data left over from earlier
        // calls.
        appendBuffer(receiveData);
        buffer = getBuffer();
        for (int i = 0; i < frames.size(); ++i) {
            try {
                SecurityRule frame = frames.get(i);
                byte[] frameBytes = messageParser.applyRule(frame, buffer);
                // A rule that extracts nothing from the buffer moves the loop on to the next rule
                // without changing the buffer.
                if (null == frameBytes || frameBytes.length <= 0) {
                    continue;
                }
                byte[] bytes;
                try {
                    bytes = this.applyGroups(frameBytes);
                } catch (Exception e) {
                    MXPReportHandler.getInstance().reportException(e);
                    LogUtil.log("MSocketReceiveManager", e);
                    // For every rule but the last, the failure is rethrown to the outer catch,
                    // which logs it and tries the next rule. Only the last rule sends the listener
                    // a code -3 error and then goes on to decode with null bytes.
                    if (i != frames.size() - 1) {
                        throw e;
                    }
                    try {
                        JSONObject jsonError = new JSONObject();
                        jsonError.put("code", -3);
                        jsonError.put("message", "unable to parse the received data");
                        listener.onJson(jsonError);
                        MxpLogger.getInstance().debug("parsing error " + ByteCodec.format(frameBytes, null));
                    } catch (JSONException ex) {
                        LogUtil.log("MSocketReceiveManager", ex);
                    }
                    bytes = null;
                }
                JSONObject jsonObject;
                try {
                    // A decode failure is rethrown, so the outer catch logs it and the next frame
                    // rule is tried.
                    jsonObject = this.decode(bytes);
                } catch (Exception e) {
                    MXPReportHandler.getInstance().reportException(e);
                    LogUtil.log("MSocketReceiveManager", e);
                    throw e;
                }
                // The amount removed is the fixed HEADER_SIZE, not the length of frameBytes. A
                // buffer shorter than HEADER_SIZE makes the array size negative, and the final
                // catch logs that exception before the next rule is tried.
                if (null != jsonObject) {
                    // 디코딩된 프레임만큼 버퍼에서 제거한다.
                    tmpBuffer = new byte[getBuffer().length - FrameHeader.HEADER_SIZE];
                    System.arraycopy(getBuffer(), FrameHeader.HEADER_SIZE, tmpBuffer, 0, getBuffer().length - FrameHeader.HEADER_SIZE);
                    setBuffer(tmpBuffer);
                    FrameHeader.setOffset(0);
                    return jsonObject;
                }
                // The listener is told of a mapping failure only when the rule is the last one.
                // For earlier rules the failure is silent, yet the call still ends below.
                if (i == frames.size() - 1) {
                    try {
                        JSONObject jsonError = new JSONObject();
                        jsonError.put("code", -3);
                        jsonError.put("message", "unable to parse the received data");
                        listener.onJson(jsonError);
                        MxpLogger.getInstance().debug("mapping error " + ByteCodec.format(frameBytes, null));
                    } catch (JSONException ex) {
                        LogUtil.log("MSocketReceiveManager", ex);
                    }
                }
                // Once a rule has yielded bytes without an exception, the call ends here even if
                // decoding gave null. HEADER_SIZE bytes are dropped, and later rules are not
                // tried.
                tmpBuffer = new byte[getBuffer().length - FrameHeader.HEADER_SIZE];
                System.arraycopy(getBuffer(), FrameHeader.HEADER_SIZE, tmpBuffer, 0, getBuffer().length - FrameHeader.HEADER_SIZE);
                getBuffer();
                setBuffer(tmpBuffer);
                FrameHeader.setOffset(0);
                return null;
            } catch (DataFormatException e) {
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log("MSocketReceiveManager", e);
            } catch (IOException e) {
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log("MSocketReceiveManager", e);
            } catch (ArrayIndexOutOfBoundsException e) {
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log("MSocketReceiveManager", e);
            } catch (NumberFormatException e) {
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log("MSocketReceiveManager", e);
            } catch (Exception e) {
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log("MSocketReceiveManager", e);
            }
        }
        // Reached when no rule produced a result, including when frames is empty. The buffered
        // bytes are kept for the next call.
        return null;
    }

}
