/*
 * Reports a failure found by the request code itself, with an optional numeric code and detail
 * text. The one-argument constructor leaves the code at 0.
 */
package com.sina.sinavideo.core.exception;

import com.sina.sinavideo.interfaces.error.RequestError;

/**
 * 内部错误：无网络(3001)、Http状态码非200、服务端返回错误码等。
 */
public class InternalException extends RequestError {

    private static final long serialVersionUID = 1L;

    private int code;

    private String detail;

    public InternalException(String message) {
        super(message);
    }

    public InternalException(int code, String message) {
        super(message);
        this.code = code;
    }

    public InternalException(int code, String message, String detail) {
        super(message);
        this.code = code;
        this.detail = detail;
    }

    public int getCode() {
        return code;
    }

    /**
     * 错误码所属的大类，如 404 为 400，3001 为 3000。
     */
    public int getGeneralCode() {
        // Integer division drops the last two digits: 3001 / 100 = 30, times 100 gives 3000, and
        // 404 gives 400. A code of 0 gives 0.
        return code / 100 * 100;
    }

    @Override
    public String toString() {
        // The detail is added only when it was given, so an exception without one prints just its
        // code.
        return super.toString() + " [code=" + code + (detail != null ? ", detail=" + detail : "") + "]";
    }
}
