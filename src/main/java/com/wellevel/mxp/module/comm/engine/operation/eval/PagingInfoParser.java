package com.wellevel.mxp.module.comm.engine.operation.eval;

import com.wellevel.mxp.module.comm.engine.operation.LocalNotificationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class PagingInfoParser {

    /**
     * The single instance is created when the class loads.
     */
    private static PagingInfoParser instance = new PagingInfoParser();
    private String pagingToken;
    private String pagingKey;

    private PagingInfoParser() {
    }

    /**
     * 인스턴스 반환
     *
     * @return 인스턴스
     */
    private static PagingInfoParser getInstance() {
        return instance;
    }

    /**
     * <PRE>
     * JSONObject 데이터의 startIndex, length 항목을 파싱하여 범위 데이터로 반환한다.
     * </PRE>
     *
     * @param jsonObject json 데이터
     * @return LocalNotificationUtil
     * @throws JSONException
     */
    private static LocalNotificationUtil parsePageRange(JSONObject jsonObject) throws JSONException {
        // A null object gives a null range rather than an exception.
        if (jsonObject == null) {
            return null;
        }

        // A missing key yields null for that side. Present values are passed on as stored, with no
        // conversion to a number.
        Object primary = jsonObject.has("startIndex") ? jsonObject.get("startIndex") : null;
        Object secondary = jsonObject.has("length") ? jsonObject.get("length") : null;

        return new LocalNotificationUtil.Builder()
                .setPrimary(primary)
                .setSecondary(secondary).build();
    }

}
