/*
 * Holds the error part of a reward reply as a numeric code and a message; errorCode stays 0 when
 * the JSON omits it, outside the named codes 1000 to 1006.
 */
package org.telroro.apptranslator.settings.credit.remote.response;

public class ErrorElement {

    public static int ERROR_CODE_INVALID_REQUEST = 1000;
    public static int ERROR_CODE_FAILED_VERIFICATION = 1001;
    public static int ERROR_CODE_INVALID_DATA = 1002;
    public static int ERROR_CODE_INVALID_PAYLOAD = 1003;
    public static int ERROR_CODE_USER_MISMATCH = 1004;
    public static int ERROR_CODE_PRODUCT_MISMATCH = 1005;
    public static int ERROR_CODE_UNKNOWN_PRODUCT = 1006;

    public int errorCode = 0;
    public String errorMessage;
}
