package com.wellevel.mxp.module.barcode.bridge;

/**
 * Key names of the runScanner "scanProperty" JSON. BBarcode reads the same strings as literals, so
 * a rename must change both places.
 */
public final class PropertyKeys {

    private static String KEY_TYPE = "type";
    private static String KEY_MODE = "mode";

    // 헤더 프로퍼티 접근 Key
    private static String KEY_HEADER = "header";

    // 푸터 프로퍼티 접근 Key
    private static String KEY_FOOTER = "footer";

    // content 프로퍼티 접근 Key
    private static String KEY_CONTENT = "content";

    // 클립보드 사용 (Boolean)
    // 접근 키
    private static String KEY_USE_CLIPBOARD = "useClipboard";

    // 썸네일 사용 (Boolean)
    // 접근 키
    private static String KEY_USE_THUMBNAIL = "useThumbnail";

    // 헤더와 푸터에 전달되는 메시지
    private static String KEY_TEXT = "text";

    // 헤더와 푸터의 글씨 크기
    private static String KEY_SIZE = "size";

    // 헤더와 푸터의 Margin
    private static String KEY_MARGIN = "margin";

    // 헤더와 푸터의 색상
    private static String KEY_COLOR = "color";

    // 스캔 환경 설정 (common)
    private static String KEY_SCAN_PROPERTY = "scanProperty";

    private static String KEY_PORTRAIT = "portrait";

    // 콘텐츠의 카메라 프레이밍시 프레임 타입 (cross, none, lshape)
    // 접근 키
    private static String KEY_FRAME_TYPE = "frameType";

    // 콘텐츠의 프레임 색상
    // 접근 키
    private static String KEY_FRAME_COLOR = "frameColor";

    // 프레임 타입 값
    private static String KEY_CROSS = "cross";
    private static String KEY_NONE = "none";
    private static String KEY_LSHAPE = "lshape";

}
