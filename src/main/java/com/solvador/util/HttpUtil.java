/*
 * Tells whether a status is a 2xx success: 200 through 299.
 */
package com.solvador.util;

/**
 * HTTP status helpers.
 */
public final class HttpUtil {

    private HttpUtil() {
    }

    public static boolean isSuccessHttpCode(int status) {
        return status >= 200 && status < 300;
    }
}
