/*
 * A checked exception carrying an error category, the name of the failing operation and a detail
 * string. Callers show the detail through getDetail, and logs use toString. Each constructor sets
 * the category: the HTTP one takes it as an argument, the string one uses TYPE_COMMON_ERROR, and
 * the Throwable one picks TYPE_NETWORK_ERROR for unknown hosts.
 */
package com.belnenex.update;

import java.net.UnknownHostException;

public class UpdateException extends Exception {

    public static final int TYPE_COMMON_ERROR = 0x00;

    public static final int TYPE_HTTP_ERROR = 0x02;
    public static final int TYPE_SERVER_ERROR = 0x03;
    //Network Error
    public static final int TYPE_NETWORK_ERROR = 0x04;

    private int errorType;
    private String method;
    private String detail;

    /**
     * The detail is pre-formatted. For example, code 404, message "Not Found" and a null detail
     * give a tab-indented block ending in detail='null'.
     */
    UpdateException(int type, String method, int code, String message, String detail) {
        this.errorType = type;
        this.method = method;
        this.detail = "\n\tcode='" + code + "',\n\tmessage='" + message
                + "',\n\tdetail='" + detail + "'";
    }

    UpdateException(String method, String detail) {
        this.errorType = TYPE_COMMON_ERROR;
        this.method = method;
        this.detail = detail;
    }

    UpdateException(String method, Throwable t) {
        super(t);
        // An UnknownHostException, thrown when a host name cannot be resolved, marks a network
        // error; any other cause is a common error.
        if (t instanceof UnknownHostException) {
            this.errorType = TYPE_NETWORK_ERROR;
        } else {
            this.errorType = TYPE_COMMON_ERROR;
        }
        this.method = method;
        // Here the detail is the cause's message and may be null, whereas the HTTP constructor
        // always builds a string.
        this.detail = t.getMessage();
    }

    public String getDetail() {
        return detail;
    }

    @Override
    public String toString() {
        // TYPE_SERVER_ERROR prints only the detail. An unrecognised type falls to the default
        // branch, which also prints the raw number.
        switch (errorType) {
            case TYPE_COMMON_ERROR:
                return "UpdateNormalError {" +
                        "method = '" + method + '\'' +
                        ", message = '" + detail + '\'' +
                        '}';
            case TYPE_HTTP_ERROR:
                return "UpdateHttpError {" +
                        "method = '" + method + '\'' +
                        ", message = '" + detail + '\'' +
                        '}';
            case TYPE_SERVER_ERROR:
                return "UpdateServerError {" + detail + "\n}";
            case TYPE_NETWORK_ERROR:
                return "UpdateNetworkError {" +
                        "method = '" + method + '\'' +
                        ", message = '" + detail + '\'' +
                        '}';
            default:
                return "UpdateException {" +
                        "type = " + errorType +
                        ", method = '" + method + '\'' +
                        ", message = '" + detail + '\'' +
                        '}';
        }
    }

}
